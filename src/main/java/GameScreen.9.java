import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
	public int pageIndex = 0;
	public static final int CANCEL_STATE = -7;
	public static final int KEY_RIGHT = -4;
	public int menuBgCount;
	public Image[] menuBgImages;
	public Image[] panelImages;
	public String[] textLines;
	public Image[] iconImages;
	public int currentScene;
	public byte bannerOffset;
	private int returnParam;
	private int frame;
	private int returnScreen;
	public boolean resultShown;
	public boolean quickMenuShown;
	protected static final int ACTION_ATTACK_FLAG = 2;
	protected static final int STATE_VILLAGE = 13;
	private static int subState;
	protected static final int MODE_FLAT = 4;
	protected static final int COLS = 23;
	protected static final int STATE_BATTLE = 43;
	protected static final int MAX_LEVEL = 77;
	protected static final int MAX_ROW = 84;
	protected static final int MAX_COL = 85;
	protected static final int CODE_B = 89;
	protected static final int MENU_HEIGHT = 90;
	protected static final int CODE_LIMIT = 91;
	protected static final int MODE_END = 166;
	protected static final int STATE_CONFIRM = 6;
	protected static final int KEY_GOTO = 24;
	protected static final int KEY_UNIT = 16;
	private static byte[][] attackSkills;
	private static byte[][] magicSkills;
	private static byte[][] skillIds;
	private static byte[][] skillLevels;
	private static boolean skillTargeting;
	private static int skillRow;
	private static int scrollFrames;
	protected static int tickCount;
	private static Image[] gameImages;
	protected static final int ACTION_MOVE = 2;
	protected static final int MAP_TILE_SIZE = 72;
	private static int menuPage;
	private static byte difficulty;
	protected static final int ACTION_WAIT = 1;
	protected static final int MODE_SHOP = 1;
	private static int scriptStep;
	private static int scriptToggle;
	private static int mapWidth;
	private static int mapHeight;
	private static int viewWidth;
	private static int viewHeight;
	protected static byte[][] mapTiles;
	private static int lastCursorX;
	private static int lastCursorY;
	private static int cursorX;
	private static int cursorY;
	private static int selectedX;
	private static int selectedY;
	private static int lastViewX;
	private static int lastViewY;
	private static int viewX;
	private static int viewY;
	private static int scrollOffsetX;
	private static int scrollOffsetY;
	private static boolean needsRedraw;
	protected Image backBuffer;
	protected Graphics backGraphics;
	private static boolean minimapShown;
	private static int selectedVillage;
	protected static int[][] villages;
	private static int aliveUnitCount;
	private static int villageChoice;
	private static int[][] ownUnits;
	private static int[][] enemyUnits;
	private static int selectedUnit;
	private static int previousUnit;
	private static int ownCount;
	private static int battleResult;
	private static int enemyCount;
	private static boolean cursorShown;
	protected static int[][] occupancy;
	private static int turnSide;
	private static int turnNumber;
	private static int animFrame;
	private static int tilesetColumns;
	private static final byte[][] advantageTable;
	private static int[] armyBonus;
	private static int skillColumn;
	private static int confirmChoice;
	private static int battleBoxX;
	private static int battleBoxY;
	private static int battleBoxWidth;
	private static int targetX;
	private static int targetY;
	protected static final int MODE_OPTIONS = 2;
	private static int activeSide;
	private static int attackerIndex;
	private static int targetIndex;
	protected static int[] effectUnit;
	private static boolean[] sideFlags;
	private static boolean effectActive;
	protected static final byte[][] menuTable;
	private static int menuId;
	private static int menuIndex;
	private static boolean menuOpen;
	private static boolean storyShown;
	private static int colorStep;
	private static int listPage;
	private static int listSize;
	private static int weaponSlot;
	protected static int pendingState;
	protected static final int KEY_ONE = 1;
	private static byte chapter;
	private static byte scriptCommand;
	private static byte[] scriptData;
	private static int scriptOffset;
	private static boolean scriptRunning;
	private static boolean markerShown;
	private static int markerX;
	private static int markerY;
	private static int markerBounce;
	public static boolean pauseMenuOpen;
	public static boolean pauseSubmenuOpen;
	public static int pauseMenuIndex;
	public static int guardKey0 = 63281;
	public static int guardKey3 = 47260;
	public static int guardKey4 = 51374;
	public static int guardKey7 = 14423;

	private final void handleKey(int keyCode)
	{
		// Nothing is handled unless guardKey7 still equals Guard.keys[7].
		if ( guardKey7 != Guard.keys[7] )
			return;
		// pause menu
		if ( pauseMenuOpen )
		{
			if ( pauseSubmenuOpen )
			{
				switch ( pauseMenuIndex )
				{
					case 1:
						// In submenu 1, only -5, 53 and -7 close it; every other key is ignored.
						if ( keyCode != -5 && keyCode != 53 && keyCode != -7 )
						{
							break;
						}
						pauseSubmenuOpen = false;
						return;
					case 2:
						handleSubmenuKey( keyCode );
						return;
					case 3:
						handleSaveKey( keyCode );
						break;
					default:
						break;
				}
				return;
			}
			// The digit codes are the MIDP KEY_NUM values (50 for '2', 56 for '8', 53 for '5', 48
			// for '0'), each paired with a negative device code for the same action.
			switch ( keyCode )
			{
				case -7:
					switchScreen( returnScreen , returnParam );
					gameImages[7] = releaseImage( gameImages[7] );
					loadInterface( 1 );
					// Substates 6 and 8 resume with track 7. Otherwise the track depends on whose
					// turn it is.
					if ( subState != 8 && subState != 6 )
					{
						playMusic( turnSide == 0 ? 2 : 8 );
					}
					else
					{
						playMusic( 7 );
					}
					pauseMenuOpen = false;
					needsRedraw = true;
					break;
				case -6:
				case -5:
				case 53:
					switch ( pauseMenuIndex )
					{
						case 0:
							gameImages[7] = releaseImage( gameImages[7] );
							loadInterface( 1 );
							switchScreen( returnScreen , returnParam );
							pauseMenuOpen = false;
							needsRedraw = true;
							return;
						case 1:
							pauseSubmenuOpen = true;
							return;
						case 2:
						case 3:
							// If the background images fail to load, the error is only logged and
							// the submenu still opens.
							try
							{
								loadImages( menuBgImages , "menubg" , 0 , menuBgCount , null );
							}
							catch ( Exception ex )
							{
								System.out.println( "Gaming loadMenuImages(): " + ex );
							}
							menuPage = pauseMenuIndex;
							pauseSubmenuOpen = true;
							return;
						case 4:
							minimapShown = false;
							storyShown = false;
							pauseMenuOpen = false;
							menuOpen = false;
							// Difficulty 1 returns to menu page 1; any other difficulty returns to
							// page 0.
							menuPage = difficulty == 1 ? 1 : 0;
							enterMenu( 3 );
							playMusic( 1 );
							break;
						default:
							break;
					}
					return;
				case -2:
				case 56:
					// The index wraps across entries 0 to 4: down from 4 goes to 0, and up from 0
					// goes to 4.
					pauseMenuIndex = pauseMenuIndex < 4 ? pauseMenuIndex + 1 : 0;
					return;
				case -1:
				case 50:
					pauseMenuIndex = pauseMenuIndex > 0 ? pauseMenuIndex - 1 : 4;
					return;
				default:
					break;
			}
			return;
		}
		// command list menu
		if ( menuOpen )
		{
			switch ( keyCode )
			{
				case -7:
				case 48:
					closeMenu();
					break;
				case -6:
				case -5:
				case 53:
					confirmMenu();
					return;
				case -2:
				case 56:
					// Entry 0 of a menuTable row holds its item count. With 3 items, index 2 wraps
					// to 0.
					menuIndex = menuIndex < menuTable[menuId][0] - 1 ? menuIndex + 1 : 0;
					return;
				case -1:
				case 50:
					menuIndex = menuIndex > 0 ? menuIndex - 1 : menuTable[menuId][0] - 1;
					return;
				default:
					break;
			}
			return;
		}
		// scripted event
		if ( scriptRunning )
		{
			switch ( scriptCommand )
			{
				case 10:
					if ( chapter == 4 && turnNumber == 31 )
					{
						if ( scriptToggle == 0 )
						{
							scriptToggle = 1;
						}
						else
						{
							scriptToggle = 0;
						}
					}
					scriptStep += 2;
					// Byte 6 of the command holds the step limit, and each key advances 2 steps.
					// With a limit of 5, the third key ends the command and the step is reset to
					// 0.
					if ( scriptData[scriptOffset + 6] <= scriptStep )
					{
						if ( scriptData[scriptOffset + 6] <= scriptStep - 1 )
						{
							scriptStep--;
						}
						scriptStep = 0;
						endScriptCommand( scriptCommand );
					}
					break;
				default:
					break;
			}
			return;
		}
		if ( !storyShown )
		{
			// The view and cursor are saved before the key is handled, so the check at the end can
			// tell whether the view scrolled.
			lastViewX = viewX;
			lastViewY = viewY;
			lastCursorX = cursorX;
			lastCursorY = cursorY;
			if ( minimapShown )
			{
				minimapShown = false;
				return;
			}
			switch ( subState )
			{
				case 0:
					switch ( keyCode )
					{
						case -7:
							openSystemMenu();
							return;
						case -5:
							// The bounds are inclusive, so a cursor at viewX + viewWidth still
							// counts as inside. A cursor outside the view only scrolls to it.
							if ( cursorX >= viewX && cursorY >= viewY && cursorX <= viewX + viewWidth && cursorY <= viewY + viewHeight )
							{
								// Column 13 at 1 or below means the unit can still act. Setting it
								// to 2 marks the unit as taken; cancelling in substate 1 resets it
								// to 0.
								if ( selectedUnit >= 0 && selectedUnit < 5 && ownUnits[selectedUnit][13] <= 1 )
								{
									selectedVillage = -1;
									selectedX = cursorX;
									selectedY = cursorY;
									ownUnits[selectedUnit][13] = 2;
									targetIndex = findTarget( cursorX , cursorY , -1 );
									if ( targetIndex < 0 )
									{
										openMenu( 3 );
										break;
									}
									openMenu( 2 );
									break;
								}
								if ( selectedUnit >= 5 )
								{
									openMenu( 8 );
									break;
								}
								if ( selectedVillage >= 0 && villages[selectedVillage][4] == 0 )
								{
									openMenu( 9 );
									break;
								}
								if ( !markerShown )
								{
									openMenu( 8 );
								}
								break;
							}
							scrollToCursor();
							break;
						case 35:
							selectNextUnit();
							scrollToCursor();
							break;
						case 42:
							selectPreviousUnit();
							scrollToCursor();
							break;
						case 48:
							needsRedraw = true;
							minimapShown = !minimapShown;
							return;
						default:
							moveCursor( cursorX , cursorY , keyCode );
							previousUnit = selectedUnit;
							selectedUnit = unitAt( cursorX , cursorY );
							selectedVillage = villageAt( cursorX , cursorY );
							break;
					}
					break;
				case 1:
					switch ( keyCode )
					{
						case -7:
							ownUnits[selectedUnit][13] = 0;
							setState( 0 );
							break;
						case -6:
						case -5:
							if ( canMoveTo( selectedX - cursorX , selectedY - cursorY ) )
							{
								// canMoveTo takes the raw offset from the cursor, while buildPath
								// gets it shifted by 6, so a unit standing on the cursor passes
								// (6, 6).
								buildPath( 6 + selectedX - cursorX , 6 + selectedY - cursorY );
								startMove();
								setState( 3 );
							}
							break;
						default:
							moveCursor( selectedX , selectedY , keyCode );
							break;
					}
					break;
				case 3:
					return;
				case 5:
					switch ( keyCode )
					{
						case -7:
						case 48:
							setState( 4 );
							openMenu( menuId );
							break;
						case -6:
						case -5:
						case 53:
							if ( skillRow == 0 )
							{
								// The skill row is ownUnits[][0] - 1. Row 0 uses columns 0 to 2,
								// row 1 uses the same columns plus 3. A skill is usable once its
								// level value is at or below the chapter.
								if ( skillLevels[ownUnits[selectedUnit][0] - 1][skillColumn] <= chapter )
								{
									byte skillId = skillIds[ownUnits[selectedUnit][0] - 1][skillColumn];
									if ( attackSkills[skillId][2 + weaponSlot] == 0 )
									{
										showMessage( 67 );
										return;
									}
									// Costs are stored divided by 100, so a cost byte of 3 needs
									// 300 in column 22.
									if ( ownUnits[selectedUnit][22] < attackSkills[skillId][11] * 100 )
									{
										showMessage( 68 );
										return;
									}
									skillTargeting = true;
									int target;
									// The skill cursor starts on the enemy found by findTarget, or
									// on the caster if none is found.
									if ( ( target = findTarget( selectedX , selectedY , skillId ) ) >= 0 )
									{
										targetX = enemyUnits[target][3];
										targetY = enemyUnits[target][4];
									}
									else
									{
										targetX = selectedX;
										targetY = selectedY;
									}
									setState( 7 );
									return;
								}
								break;
							}
							if ( skillLevels[ownUnits[selectedUnit][0] - 1][skillColumn + 3] <= chapter )
							{
								byte skillId = skillIds[ownUnits[selectedUnit][0] - 1][skillColumn + 3];
								if ( ownUnits[selectedUnit][22] < magicSkills[skillId][5] * 100 )
								{
									showMessage( 68 );
									return;
								}
								// Skill ids 0 to 4 write their four modifiers to every enemy and
								// add to armyBonus[1]. Ids 5 to 8 do the same for own units and
								// armyBonus[0]. Id 9 sets the current side's flag. Ids 10 to 14
								// affect only the caster, and ids 15 to 17 fall through to the
								// last two branches.
								if ( skillId <= 4 )
								{
									for ( int i = 0; i < enemyCount; i++ )
									{
										for ( int j = 0; j < 4; j++ )
										{
											enemyUnits[i][17 + j] = magicSkills[skillId][j];
										}
									}
									armyBonus[1] += magicSkills[skillId][4];
								}
								else if ( skillId <= 8 )
								{
									for ( int i = 0; i < ownCount; i++ )
									{
										for ( int j = 0; j < 4; j++ )
										{
											ownUnits[i][17 + j] = magicSkills[skillId][j];
										}
									}
									armyBonus[0] += magicSkills[skillId][4];
								}
								else if ( skillId == 9 )
								{
									sideFlags[turnSide] = true;
								}
								else if ( skillId <= 14 )
								{
									for ( int i = 0; i < 4; i++ )
									{
										ownUnits[selectedUnit][17 + i] = magicSkills[skillId][i];
									}
								}
								else if ( skillId > 17 )
								{
									if ( skillId == 18 )
									{
										for ( int i = 0; i < ownCount; i++ )
										{
											if ( selectedUnit != i && ownUnits[i][5] > 0 )
											{
												healUnit( ownUnits[i] , 100 );
											}
										}
									}
									else
									{
										// An effect value of 2 adds 1000 to column 5 and 10 to
										// column 15, and column 15 is capped at 100. Only living
										// units, with column 5 above 0, are affected.
										for ( int i = 0; i < ownCount; i++ )
										{
											if ( ownUnits[i][5] > 0 )
											{
												ownUnits[i][5] += magicSkills[skillId][0] * 500;
												ownUnits[i][15] += magicSkills[skillId][0] * 5;
												if ( ownUnits[i][15] > 100 )
												{
													ownUnits[i][15] = 100;
												}
											}
										}
									}
								}
								else if ( magicSkills[skillId][0] == -2 )
								{
									enemyUnits[selectedUnit][21] = magicSkills[skillId][0];
								}
								else
								{
									ownUnits[selectedUnit][21] = magicSkills[skillId][0];
								}
								// The cost is deducted only after the effect is applied and only
								// on success. The early returns above leave column 22 untouched.
								ownUnits[selectedUnit][22] -= magicSkills[skillId][5] * 100;
								animFrame = 0;
								setState( 16 );
								return;
							}
							break;
						case -4:
						case 54:
							// The skill column is clamped to 0 to 2 and does not wrap.
							skillColumn = skillColumn < 2 ? skillColumn + 1 : 2;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						case -3:
						case 52:
							skillColumn = skillColumn > 0 ? skillColumn - 1 : 0;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						case -2:
						case 56:
							skillRow = 1;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						case -1:
						case 50:
							skillRow = 0;
							repaintRegion( 0 , 0 , 240 , 320 );
							return;
						default:
							break;
					}
					return;
				case 6:
					switch ( keyCode )
					{
						case -7:
							if ( turnSide == 0 )
							{
								setState( 4 );
								openMenu( menuId );
								playMusic( turnSide == 0 ? 2 : 8 );
							}
							break;
						case -6:
						case -5:
						case 53:
							if ( confirmChoice == 1 && turnSide == 0 )
							{
								if ( turnSide == 0 )
								{
									setState( 4 );
									openMenu( menuId );
									playMusic( turnSide == 0 ? 2 : 8 );
									return;
								}
								break;
							}
							// Before a battle starts, battleResult is reset to -1. No battle
							// starts if isBattleOver reports true.
							battleResult = -1;
							if ( !isBattleOver() )
							{
								startBattle();
								return;
							}
							break;
						case -2:
						case -1:
						case 50:
						case 56:
							confirmChoice = 1 - confirmChoice;
							return;
						default:
							break;
					}
					return;
				case 7:
					switch ( keyCode )
					{
						case -7:
							skillTargeting = false;
							setState( 4 );
							openMenu( menuId );
							break;
						case -6:
						case -5:
							// The range check uses the target offset shifted by 5.
							if ( inSkillRange( targetX - selectedX + 5 , targetY - selectedY + 5 ) )
							{
								confirmChoice = 0;
								attackerIndex = selectedUnit;
								// Occupancy is indexed [y][x]. Values from 5 up stand for enemies,
								// so subtracting 5 gives the enemyUnits index. Values 0 to 4 are
								// own units, matching the selectedUnit < 5 checks.
								targetIndex = occupancy[targetY][targetX] - 5;
								prepareBattle();
								setState( 6 );
								loadBattleImages( ownUnits[attackerIndex][0] , enemyUnits[targetIndex][0] );
							}
							break;
						default:
							moveCursor( targetX , targetY , keyCode );
							break;
					}
					break;
				case 13:
					switch ( keyCode )
					{
						case -7:
							setState( 0 );
							openMenu( 9 );
							break;
						case -6:
						case -5:
							{
								setState( 0 );
								showMessage( 15 );
								// the village supplies go to the chosen living unit
								int alive = 0;
								for ( int i = 0; i < ownCount; i++ )
								{
									if ( ownUnits[i][5] > 0 )
									{
										if ( villageChoice == alive )
										{
											ownUnits[i][5] += villages[selectedVillage][5];
											// Column 15 gains one point per 100 supplied, capped
											// at 100; 350 supplied gives 3.
											ownUnits[i][15] += villages[selectedVillage][5] / 100;
											if ( ownUnits[i][15] > 100 )
											{
												ownUnits[i][15] = 100;
											}
											villages[selectedVillage][5] = 0;
											villages[selectedVillage][4] = 1;
											return;
										}
										alive++;
									}
								}
								return;
							}
						case -2:
							villageChoice = villageChoice < aliveUnitCount - 1 ? villageChoice + 1 : 0;
							return;
						case -1:
							villageChoice = villageChoice > 0 ? villageChoice - 1 : aliveUnitCount - 1;
							return;
						default:
							break;
					}
					return;
				case 17:
					switch ( keyCode )
					{
						case -7:
						case -6:
						case -5:
						case 53:
							setState( 0 );
							break;
						case -4:
						case -3:
						case 52:
						case 54:
							listPage = 1 - listPage;
							moveListCursor( 2 );
							listSize = listLength( listPage );
							return;
						case -2:
						case 56:
							moveListCursor( 1 );
							return;
						case -1:
						case 50:
							moveListCursor( 0 );
							return;
						default:
							break;
					}
					return;
				case 18:
					// Requiring animFrame above 5 keeps a key that was already held from
					// dismissing the result screen at once.
					if ( animFrame > 5 && ( keyCode == -5 || keyCode == 53 ) )
					{
						setState( 0 );
						switchScreen( returnScreen , returnParam );
					}
					return;
				default:
					break;
			}
			scrollView( keyCode );
			if ( viewX < 0 )
			{
				viewX = 0;
			}
			else if ( viewY < 0 )
			{
				viewY = 0;
			}
			clampCursor();
			// Any scroll starts a 4-frame scroll and forces a full map redraw.
			if ( lastViewX != viewX || lastViewY != viewY )
			{
				scrollFrames = 4;
				needsRedraw = true;
			}
		}
	}

	private final void paintGame(Graphics graphics)
	{
		if ( guardKey0 != Guard.keys[0] )
			return;
		// The pause menu is drawn over the map, and nothing else is drawn.
		if ( pauseMenuOpen )
		{
			drawMap( graphics );
			drawPauseMenu( graphics );
			return;
		}
		if ( needsRedraw )
		{
			drawMap( graphics );
		}
		else
		{
			if ( storyShown )
			{
				drawStory( graphics );
				return;
			}
			if ( scriptRunning )
			{
				drawMap( graphics );
			}
			else
			{
				if ( menuOpen )
				{
					drawMap( graphics );
					drawUnits( graphics );
					drawMenu( graphics );
					return;
				}
				drawMap( graphics );
			}
		}
		if ( !scriptRunning )
		{
			switch ( subState )
			{
				case 1:
					drawMoveRange( graphics );
					break;
				case 5:
					drawSkillMenu( graphics );
					break;
				case 6:
					drawBattleBox( graphics , battleBoxX , battleBoxY );
					// restore the map around the battle box from the back buffer
					drawImageRegion( graphics , backBuffer , 0 , 0 , viewX * 18 - scrollOffsetX , viewY * 18 - scrollOffsetY , 240 , battleBoxY );
					drawImageRegion( graphics , backBuffer , 0 , 0 , viewX * 18 - scrollOffsetX , viewY * 18 - scrollOffsetY , battleBoxX , 320 );
					drawImageRegion( graphics , backBuffer , battleBoxX + battleBoxWidth , 0 , viewX * 18 + battleBoxX + battleBoxWidth - scrollOffsetX , viewY * 18 - scrollOffsetY , 240 - battleBoxX - battleBoxWidth , 320 );
					break;
				case 7:
				case 9:
					drawAttackRange( graphics );
					break;
				case 8:
					drawBattleScene( graphics );
					drawImageRegion( graphics , backBuffer , 0 , 0 , viewX * 18 - scrollOffsetX , viewY * 18 - scrollOffsetY , battleBoxX , 320 );
					drawImageRegion( graphics , backBuffer , battleBoxX + battleBoxWidth , 0 , viewX * 18 + battleBoxX + battleBoxWidth - scrollOffsetX , viewY * 18 - scrollOffsetY , 240 - battleBoxX - battleBoxWidth , 320 );
					break;
				case 12:
					// In frame 0 only the unit is drawn. Frames 1 and 2 overlay icons 19 and 20 on
					// it.
					if ( animFrame < 3 )
					{
						drawUnit( graphics , effectUnit , 1 - activeSide );
						if ( animFrame != 0 )
						{
							if ( animFrame == 1 )
							{
								graphics.drawImage( iconImages[19] , toScreenX( effectUnit[3] ) , toScreenY( effectUnit[4] ) , 20 );
								break;
							}
							graphics.drawImage( iconImages[20] , toScreenX( effectUnit[3] ) , toScreenY( effectUnit[4] ) , 20 );
						}
					}
					break;
				default:
					break;
			}
		}
		drawUnits( graphics );
		if ( scriptRunning )
		{
			switch ( scriptCommand )
			{
				case 10:
					if ( cursorShown )
					{
						drawCursor( graphics , cursorX , cursorY );
					}
					drawScriptText( graphics );
					break;
				case 11:
				case 13:
				case 14:
				case 15:
					if ( animFrame > 0 && animFrame < 3 )
					{
						if ( animFrame == 1 )
						{
							graphics.drawImage( iconImages[19] , toScreenX( cursorX ) , toScreenY( cursorY ) , 20 );
							break;
						}
						graphics.drawImage( iconImages[20] , toScreenX( cursorX ) , toScreenY( cursorY ) , 20 );
					}
					break;
				default:
					break;
			}
		}
		else
		{
			switch ( subState )
			{
				case 0:
					drawCursor( graphics , cursorX , cursorY );
					if ( quickMenuShown )
					{
						drawPanel( graphics , 160 , 100 , 73 , 100 , 0 );
						graphics.setColor( 16777215 );
						graphics.drawString( "\u56fa\u5b9a\u5730\u56fe" , 163 , 107 , 0 );
						graphics.drawString( "\u5207\u6362\u90e8\u961f" , 163 , 129 , 0 );
						graphics.drawString( "\u5207\u6362\u6751\u5e84" , 163 , 151 , 0 );
						graphics.drawString( "\u5c0f\u5730\u56fe" , 163 , 173 , 0 );
					}
					if ( markerShown )
					{
						// markerBounce moves the upper icon vertically while the lower one stays
						// put.
						graphics.drawImage( iconImages[9] , toScreenX( markerX ) + 5 + 4 , toScreenY( markerY ) + 10 - 9 + markerBounce , 20 );
						graphics.drawImage( iconImages[8] , toScreenX( markerX ) + 5 , toScreenY( markerY ) + 10 , 20 );
					}
					// If the cursor is more than 3 rows below the view top, or there is no
					// previous unit, info is drawn only on a full redraw. Otherwise the previous
					// unit's info is shown.
					if ( cursorY - viewY > 3 )
					{
						if ( needsRedraw )
						{
							if ( selectedUnit >= 0 )
							{
								drawUnitInfo( graphics , selectedUnit );
								break;
							}
							if ( selectedVillage >= 0 )
							{
								drawVillageInfo( graphics );
							}
						}
						break;
					}
					if ( previousUnit < 0 )
					{
						if ( needsRedraw )
						{
							if ( selectedUnit >= 0 )
							{
								drawUnitInfo( graphics , selectedUnit );
								break;
							}
							if ( selectedVillage >= 0 )
							{
								drawVillageInfo( graphics );
							}
						}
						break;
					}
					drawUnitInfo( graphics , previousUnit );
					break;
				case 1:
					drawCursor( graphics , selectedX , selectedY );
					if ( markerShown )
					{
						graphics.drawImage( iconImages[8] , toScreenX( markerX ) + 5 , toScreenY( markerY ) + 10 , 20 );
					}
					break;
				case 3:
					drawMoving( graphics );
					break;
				case 7:
					drawCursor( graphics , targetX , targetY );
					if ( occupancy[targetY][targetX] >= 0 )
					{
						drawUnitInfo( graphics , occupancy[targetY][targetX] );
					}
					break;
				case 9:
					drawCursor( graphics , targetX , targetY );
					break;
				case 10:
					if ( turnSide == 0 )
					{
						drawPanel( graphics , 80 , 147 , 80 , 26 , 0 );
						drawNumber( graphics , turnNumber > 9 ? 145 : 140 , 155 , turnNumber );
						graphics.drawImage( iconImages[1] , 95 , 155 , 20 );
					}
					break;
				case 13:
					drawVillageDialog( graphics );
					break;
				case 16:
					if ( animFrame == 1 )
					{
						graphics.drawImage( iconImages[21] , toScreenX( cursorX ) + 2 , toScreenY( cursorY ) + 2 , 20 );
						break;
					}
					if ( animFrame == 2 )
					{
						graphics.drawImage( iconImages[22] , toScreenX( cursorX ) , toScreenY( cursorY ) + 2 , 20 );
					}
					break;
				case 17:
					drawList( graphics );
					break;
				case 18:
					resultShown = true;
					drawResult( graphics );
					break;
				default:
					break;
			}
		}
		if ( minimapShown )
		{
			drawMinimap( graphics );
		}
	}

	private final void buildMapBuffer()
	{
		if ( guardKey7 != Guard.keys[7] )
			return;
		backGraphics = graphicsOf( backBuffer );
		backGraphics.setColor( 0 );
		backGraphics.fillRect( 0 , 0 , mapWidth * 18 , mapHeight * 18 );
		// draw every map tile from the tileset into the back buffer
		int row = mapHeight - 1;
		int tileRow = mapHeight - 1;
		while ( row >= 0 )
		{
			int col = mapWidth - 1;
			int tileCol = mapWidth - 1;
			while ( col >= 0 )
			{
				// Tile index t maps to source (t % tilesetColumns * 18, t / tilesetColumns * 18);
				// with 8 columns, tile 19 is read from (54, 36). Tiles are 18 px and never
				// overlap, so the backward loop order does not change the result.
				drawTile( backGraphics , col * 18 , row * 18 , gameImages[4] , mapTiles[tileRow][tileCol] % tilesetColumns * 18 , mapTiles[tileRow][tileCol] / tilesetColumns * 18 , 18 , 18 );
				col--;
				tileCol--;
			}
			row--;
			tileRow--;
		}
		// The tileset is released once the buffer is drawn, so gameImages[4] must be loaded again
		// before this method can run a second time.
		gameImages[4] = releaseImage( gameImages[4] );
		System.gc();
		afterMapBuilt();
	}

	private final Image createBuffer(Image image, int width, int height)
	{
		// Returns null on a guard mismatch or if createImage throws, so callers must handle null.
		if ( guardKey0 != Guard.keys[0] )
			return null;
		try
		{
			return Image.createImage( width , height );
		}
		catch ( Exception ex )
		{
			System.out.println( "Image initBackBuffer" + ex );
			return null;
		}
	}

	private final Graphics graphicsOf(Image image)
	{
		// Returns null on a guard mismatch.
		if ( guardKey3 != Guard.keys[3] )
			return null;
		return image.getGraphics();
	}

	private final void afterMapBuilt()
	{
		if ( guardKey4 != Guard.keys[4] )
			return;
	}

	private static final void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		if ( guardKey3 != Guard.keys[3] )
			return;
		// The clip limits drawing to the destination rectangle, and the whole image is shifted by
		// (-srcX, -srcY), so only the source region lands there. The clip is then reset to the
		// full 240x320 screen. Anchor 20 is TOP|LEFT.
		graphics.setClip( x , y , width , height );
		graphics.drawImage( image , x - srcX , y - srcY , 20 );
		graphics.setClip( 0 , 0 , 240 , 320 );
	}
}
