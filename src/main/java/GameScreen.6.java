import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;




public class GameScreen extends GameCanvas  implements Runnable {


	public byte firstScenario = 1;


	public byte defaultScenario = 1;

	
	public static final int KEY_SOFT_LEFT2 = - 6;

	public boolean busy;

	public int bigImageCount;
	public Image[] battleImages;

	public int menuBgCount;
	public Image[] menuBgImages;

	public int buttonCount;
	public Image[] buttons;

	public int arrowCount;
	public Image[] arrowImages2;
	public Image[] panelImages2;
	public int cursorShift;
	public Image[] tileImages;
	public int commandCount;
	public Image[] commandImages;
	public int cmdCount;
	public Image[] cmdImages;

	public String[] endingLines;
	public int animCount;
	public Image[] animations;
		
	public int etcCount;
	public Image[] iconImages;
	public int boxCount;
	public Image[] boxImages;

	public int battleInfoCount;
	public Image[] battleInfoImages;
		
	public Image[] cachedImages;

	public int skyCount;
	public Image[] panelImages;
		
	public int intro2Count;
	public Image[] cardImages;
	

	public int currentScene;
	public static int	imageSlotCount;
	public static Image[] digitImages;
	

	public int effectCount;
	public Image[] effectImages;
		
	private Player midiPlayer;
	private int currentMidiId;
	private int frame;
	public Image[] loadingImages;
	
	
	private static int lineHeight;
	private static int state;
	protected static final int  stateTitleBack    = 7;
	protected static final int  stateMenu         = 21;
	protected static final int  MAX_ROW           = 84;
	protected static final int  STATE_DIALOG_CONFIRM = 86;
	protected static final int  CODE_MAIN = 87;
	protected static final int  MODE_PAUSE = 88;
	protected static final int  CODE_B = 89;
	protected static final int  CODE_LIMIT = 91;
	protected static String[] labels;
	protected static final int  MODE_TITLE = 1;
	protected static final int  COLUMN_COUNT = 6;
	protected static final int  KEY_CODE_GOTO = 24;
	protected static int        mapCursor;
	protected static final int  cursorMax                = 6;
	private static int frameCounter;
	private static Image[] imageCache;
	protected static final int ACTION_MOVE = 2;

	protected static final int LAYOUT_MARGIN = 17;
	int arrowIndex;
	public int gaugeValue;
	public int[] arrowOffsetX;
	public int[] arrowOffsetY;
		



	private static int  boardX;
	private static int  boardY;
	private static int  rowHeight;
	private static int  boardWidth;
	private static int  boardHeight;
	private static int  lastMode;
	private static boolean guarantee;
	private static byte difficulty;
	private int confirmChoice;
			
	protected static byte[]     configBytes;
	private static String       playerName;
	private static int          mapCode;
		
	protected static final int  MAX_PARTY = 5;
	private static int[][]      ownUnits;
	private static int    baseLine;
	private static int    accuracyBonus;		
	private static int    enemyCount;
			
	private static int             turnSide;
			
	protected static final int  KEY_SOFT_LEFT  = 1;
	protected static final int  KEY_SOFT_RIGHT = 2;
	private static int    colorStep;
			
	private static int             difficulty2;
	protected static final int  OPT_NINE        = 9;
	private static byte            chapter2;
	public static boolean          soundOn;


	// Integrity values; every method returns early when its value differs from Checksums.keys.
	public static int		guardKey0=63281;
	public static int		guardKey1=39817;
	public static int		guardKey2=11507;
	public static int		guardKey3=47260;
	public static int		guardKey4=51374;
	public static int		guardKey5=20631;
	public static int		guardKey6=17082;
	public static int		guardKey7=14423;


	/**
	 * Track 3 reads "/3.mid". Failures are ignored and midiPlayer keeps its previous value.
	 */
	public void loadMidi(int trackId){
		if(guardKey4!= Checksums.keys[4])return;
		try
		{
			InputStream sb = getClass().getResourceAsStream("/"+trackId+".mid");
			
			midiPlayer = Manager.createPlayer(sb,"audio/midi");	
			midiPlayer.realize();	
			}
		catch (Exception e)
		{
		}	
	}
	/**
	 * Nothing plays while configBytes[1] is 1. A request for the track already playing is ignored
	 * so it does not restart.
	 */
	public void playMidi(int trackId,int loopCount){
		
		 if(guardKey1!= Checksums.keys[1])return;
		try
		{
			
			if (configBytes[1] == 1 || currentMidiId == trackId)
			{
				return;
			}
			stopMidi();
			loadMidi(trackId);

			midiPlayer.setLoopCount(loopCount);			
			if (midiPlayer.getMediaTime() > 0)
			{
				midiPlayer.setMediaTime(0);
			}	
			midiPlayer.start();		
			// Set only after start() succeeds, so a failed load leaves the id unchanged and a
			// later call retries.
			currentMidiId = trackId;
		}
		catch (Exception e) { }
	}
	/**
	 * An id of -1 means no player is open; resetting it lets playMidi start the same track again.
	 */
	public void stopMidi(){
		
		 if(guardKey4!= Checksums.keys[4])return;
		try
		{		
			if (currentMidiId > -1)
			{

				midiPlayer.stop();
				midiPlayer.close();
				currentMidiId = -1;
			}
		}
		catch (Exception e) {}
	}
	/**
	 * Maps (0,4) to 3, (0,0) to 0, (1,4) to 4, (1,0) to 1, and keycode 2 to 2 for any action;
	 * every other pair gives 0.
	 */
	private int mapKeyAction(int keycode, int action){
		
		 if(guardKey3!= Checksums.keys[3])return 0;
	
		int i = 0;
		
		switch (keycode)
		{
			case 0:
				switch (action)
				{
					case 4:
						i = 3;
						break;
					case 0:
						i = 0;
						break;
				}
				break;
			case 1:
				switch (action)
				{
					case 4:
						i = 4;
						break;
					case 0:
						i = 1;
						break;
				}
				break;
			case 2:
				i = 2;
				break;
			default:break;
		}
		return i;
	}
	private final void loadTitleImages(){
		
		if(guardKey1!= Checksums.keys[1])return;
		imageCache[0]=mirrorImage(imageCache[0]); 
		imageCache[1]=mirrorImage(imageCache[1]); 
		try
		{
			loadImages(battleImages, "title", 0, bigImageCount, null);
			loadImages(animations, "san", 0, animCount, null);
		}
		catch (Exception e)
		{
			System.out.println("LoadTitle: "+e);
		}		
	}
	private final void loadMenuImages2(){
		
		if(guardKey1!= Checksums.keys[1])return;
		imageCache[0]=mirrorImage(imageCache[0]); 
		imageCache[1]=mirrorImage(imageCache[1]); 
		try
		{
			loadImages(menuBgImages, "menubg", 0, menuBgCount, null);
			loadImages(buttons, "menu", 0, buttonCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadMenuImages(): "+e);
		}		
	}

	private void initTileMap(){
	
		if(guardKey7!= Checksums.keys[7])return;
		try
		{
			loadImages(boxImages, "box", 0, boxCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadArrowImages(): "+e);
		}
	}

	// A .dat file holds its images one after another, each preceded by its byte length as 5 ASCII digits.
	public void loadImages(Image[] ziArrayImage, String zistrBaseFname, int ziiBegin, int ziiLength, byte[] ziiCommentOut) {
		try 
		{
			if(guardKey0!= Checksums.keys[0])return;
							InputStream im = getClass().getResourceAsStream("/"+ zistrBaseFname+".dat");

			for (int iSetImage = ziiBegin; iSetImage < ziiLength; iSetImage++)
			{
				boolean inFlag = false;
				// A null list keeps every record; otherwise only indices in the list are kept, and
				// the scan stops at the first negative entry.
				if(ziiCommentOut!=null)
				{
					for (int i = 0; 	i < ziiCommentOut.length && ziiCommentOut[i] >= 0; i++)
						{
							if (ziiCommentOut[i] == iSetImage) 
							{
								inFlag=true;
							}
						}						
				}
				else if (ziiCommentOut==null) 
				{
					inFlag = true;
				}

								
				

				byte[] headerData = new byte[5];
				im.read(headerData);
				byte[] cBuff = new byte[Integer.parseInt(new String(headerData))];
				im.read(cBuff, 0, cBuff.length);
				
				
				
				if (inFlag) 
				{
					// A slot that already holds an image is kept, so calling this again only fills
					// empty slots.
					if (ziArrayImage[iSetImage] == null)
					{
						ziArrayImage[iSetImage] = Image.createImage(cBuff, 0, cBuff.length);
						System.out.println("loading: "+zistrBaseFname+" :"+iSetImage);
					}

				}
			}
			
			im.close();
			System.gc();
		}
		catch (Throwable rethrown) {
			// Any failure, including a non-numeric header or a missing file, leaves earlier slots
			// filled and propagates to the caller.
			throw rethrow(rethrown);
		}
	}
	/**
	 * Decodes only the first record of the .dat file; the range and list arguments are not used.
	 */
	public Image loadImage(String zistrBaseFname, int ziiBegin, int ziiLength, byte[] ziiCommentOut) {
		try 
		{
			if(guardKey7!= Checksums.keys[7])return null;
			Image bw = null;
					InputStream im = getClass().getResourceAsStream("/"+ zistrBaseFname+".dat");
					System.out.println("rename: "+zistrBaseFname);

									byte[] headerData = new byte[5];
									im.read(headerData);
									byte[] cBuff = new byte[Integer.parseInt(new String(headerData))];
									im.read(cBuff, 0, cBuff.length);

								 if (bw == null)
								 {
									bw = Image.createImage(cBuff, 0, cBuff.length);
								 }

			im.close();
			System.gc();
			
			return bw;			
		}
		catch (Throwable rethrown) {
			throw rethrow(rethrown);
		}
	}
	private final void loadArrowImages2(){
		
		if(guardKey2!= Checksums.keys[2])return;
		try
		{
			loadImages(arrowImages2, "arrow", 0, arrowCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadArrowImages(): "+e);
		}
	}
	private final void initUnits(){
		
		 if(guardKey2!= Checksums.keys[2])return;
		try
		{
			// Only the first record of sub.dat is loaded.
			loadImages(panelImages2, "sub", 0, 1, null);
		}
		catch (Exception e)
		{
			System.out.println("loadSubmages(): "+e);
		}
	}
	private void loadGameImages(){
	
		if(guardKey0!= Checksums.keys[0])return;
		try
		{
			loadImages(iconImages, "etc", 0, etcCount, null);
			// Slot 14 is always replaced after the set loads, even if etc.dat filled it.
			iconImages[14] = loadImage(new String("etcdiff"+difficulty2), 0, 1, null);
			initTileMap();
			

		}
		catch (Exception e)
		{
			System.out.println("loadGameImage(): "+e);
		}
    }

	private final void loadIntroImages2 () {
		
		if(guardKey3!= Checksums.keys[3])return;
		try
		{				
			loadImages(tileImages,  "intro", 0, cursorShift, null);
			for (int i = 0; i < cmdCount; i++)
			{

					if (cmdImages[i] == null) {
						// Each command image is its own PNG, "/cmd0.png" onward; slots already
						// loaded are kept.
						cmdImages[i] = Image.createImage("/cmd" + i + ".png");
					}
	
			}

		}
		catch (Exception e)
		{
			System.out.println("loadIntroImages(): "+e);
		}
    }

	private void loadIntro2Images(){
		
		 if(guardKey5!= Checksums.keys[5])return;
		try
		{						
			for (int i = 0; i < intro2Count; i++)
			{
						
				if (cardImages[i] == null) {
					cardImages[i] = Image.createImage("/intro2_" + i + ".png");
				}
				
			}
		}
		catch (Exception e)
		{
			System.out.println("loadIntroImages(): "+e);
		}
    }

	private final void loadCommandImages () {
		 if(guardKey3!= Checksums.keys[3])return;
		try
		{				
			loadImages(commandImages, "command", 0, commandCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadCmdImages(): "+e);
		}
    }  	

	private void loadEffectImages(){
		
		 if(guardKey2!= Checksums.keys[2])return;
		try
		{						
			loadImages(effectImages, "attackeffect", 0, effectCount, null);
		}
		catch (Exception e)
		{
			System.out.println("loadAttackEffect(): "+e);
		}

	}
	private void loadLoadingImages(){
		
		 if(guardKey6!= Checksums.keys[6])return;
		try
		{						
					loadImages(loadingImages, "loading", 0, 3, null);
					
			// Filled here, slot 9 is skipped by a later loadNumImages call because occupied slots
			// are kept.
			digitImages[9] = loadImage("num9", 0, 1, null);					
		}
		catch (Exception e)
		{
			System.out.println("error loadLoading(): "+e);
		}

	}
	private void loadBattleInfoImages () {
		 if(guardKey6!= Checksums.keys[6])return;
		try
		{						

					loadImages(battleInfoImages, "battleinfo", 0, battleInfoCount, null);
		}
		 catch (Exception e)
		{
		}
	}

	/**
	 * File names join difficulty2 and a slot digit: difficulty2 2 with mode 3 loads
	 * unitbattleBG23, 27 and 28.
	 */
	private void loadUnitBattleBackground (int mode) {
		 if(guardKey0!= Checksums.keys[0])return;
		 System.out.println("loadUnitBattleBackGround "+mode);
			try
			{					
				switch (mode)
				{
					case 1:
						// The old image is dropped before the new one decodes, so both are not
						// referenced at the same time.
						cachedImages[0] = null;
						cachedImages[0] = loadImage(new String("unitbattleBG" + difficulty2 + "1"), 0, 1, null);
						break;
					case 2:
						cachedImages[1] = null;
						cachedImages[1] = loadImage(new String("unitbattleBG" + difficulty2 + "2"), 0, 1, null);
						break;
					case 3:
						cachedImages[2] = null;
						cachedImages[7] = null;
						cachedImages[8] = null;
						cachedImages[2] = loadImage(new String("unitbattleBG" + difficulty2 + "3"), 0, 1, null);
						cachedImages[7] = loadImage(new String("unitbattleBG" + difficulty2 + "7"), 0, 1, null);
						cachedImages[8] = loadImage(new String("unitbattleBG" + difficulty2 + "8"), 0, 1, null);
						break;
					case 4:
						cachedImages[3] = null;
						cachedImages[3] = loadImage(new String("unitbattleBG" + difficulty2 + "4"), 0, 1, null);
						break;
					case 5:
						cachedImages[4] = null;
						cachedImages[5] = null;
						cachedImages[6] = null;
						// Slot 4 uses the same file as slot 0.
						cachedImages[4] = loadImage(new String("unitbattleBG" + difficulty2 + "1"), 0, 1, null);
						cachedImages[5] = loadImage(new String("unitbattleBG" + difficulty2 + "5"), 0, 1, null);
						cachedImages[6] = loadImage(new String("unitbattleBG" + difficulty2 + "6"), 0, 1, null);
						break;
				} 
				// Runs for every mode, including values outside 1 to 5, but fills only empty sky
				// slots.
				loadSkyImages();
				
			}
			catch (Exception e)
			{
				System.out.println("loadUnitBattleBackGround():"+e);
			}
    }  

	private void loadSkyImages(){
		
		 if(guardKey4!= Checksums.keys[4])return;
		try
		{						
			loadImages(panelImages, "ubsky", 0, skyCount, null);
		}
		catch (Exception e)
		{
			System.out.println("Error loadSkyImage(): "+e);
		}
	}  

	private void loadNumImages(){
		
		
		 if(guardKey7!= Checksums.keys[7])return;
		try
		{						
					loadImages(digitImages, "num", 0, imageSlotCount, null);	
		}
		catch (Exception e)
		{
			System.out.println("Error loadNumImage(): "+e);
		}
	}  

	/**
	 * Preselects row 0 only for the first scenario at difficulty 0, otherwise row 1.
	 */
	private final void setBattleState(int mode){
		
		 if(guardKey6!= Checksums.keys[6])return;
		lastMode = chapter2 == firstScenario
			&& difficulty == 0 ? 0 : 1; 

		changeState(3); 
	}

	private final void handleTitleKey(int keyCode){
		
		 if(guardKey2!= Checksums.keys[2])return;
		// Only key -7 reacts on the title screen.
		if(keyCode==-7)
		{
			loadTitleImages();
			changeState(2);
		}
	    

	}  
	
	private void drawCenteredArrow(Graphics g){
       
		 if(guardKey1!= Checksums.keys[1])return;
		g.setClip(0, 0, 240, 320);
		// Placed where title image 0 is centred on the 240x320 screen, shifted by the current
		// frame's offset pair.
		g.drawImage (animations [arrowIndex], 120 - (battleImages [0].getWidth () / 2)+arrowOffsetX[arrowIndex], (160 - (battleImages [0].getHeight () / 2))+arrowOffsetY[arrowIndex], 0);
	}  

	
	private void drawGauge(Graphics g){
		
		 if(guardKey4!= Checksums.keys[4])return;
		int gaugeHeightScaled = 7;
		// Right-aligned with a 6 px margin; anchor 0 draws from the top-left corner.
		int x = 240 - battleImages[3].getWidth() - 6; 
		int y = 40; 
		// The image is revealed 7 px per step from the top: a value of 3 shows 21 px, and above 7
		// the whole image shows.
		if (gaugeValue <= 7) 
		{
			g.setClip(x, y, battleImages[3].getWidth(), gaugeValue * gaugeHeightScaled);
		}
		else 
		{
			// The clip is reset to the full 240x320 screen so later drawing is not cut.
			g.setClip(0, 0, 240, 320);
		}

		g.drawImage(battleImages[3], x, y, 0);
		
	}  

	private final void drawTitleScreen (Graphics g) {	
		
		if(guardKey6!= Checksums.keys[6])return;

				fillBackground(g, 0);				
				g.drawImage(battleImages[1], 120 - (battleImages[1].getWidth () / 2), 160 - (battleImages[1].getHeight () / 2)-10, 0);
				g.drawImage (battleImages [0], 120 - (battleImages [0].getWidth () / 2), (160 - (battleImages [0].getHeight () / 2))-10, 0);
				
				g.drawImage (battleImages [2], 67, 245, 20);				
				g.drawImage(battleImages[4], 120 - (battleImages[4].getWidth() / 2), 320-20, 0);
				drawGauge(g);			
				// The arrow appears only after the gauge passes 10.
				if(gaugeValue>10)drawCenteredArrow(g);

		
	}  

	private final void handleMenuKey2(int keyCode){
		 if(guardKey4!= Checksums.keys[4])return;
		
		switch(keyCode){
		  case -7:changeState(2);break;
		  case -1: case Canvas.KEY_NUM2: 

			  // The six menu rows 0 to 5 wrap around in both directions.
			  lastMode = lastMode > 0 ? lastMode - 1 : 5;
			break;
		  case -2: case Canvas.KEY_NUM8:

			  lastMode = lastMode < 5 ? lastMode + 1 : 0; 
			break;
		  case KEY_SOFT_LEFT2: case -5: case Canvas.KEY_NUM5:

			  // On the first scenario at difficulty 0, row 1 leads to state 4, the same state as
			  // row 0.
			  if (difficulty==0)
			    {
			  		if(lastMode==1)
			  		{
		  				if(chapter2==firstScenario)
		  				{
		  					changeState(4);

			  				
			  		  		return;
			  		  	
		  					
		  				}
			  				
			  		}

			    }

			// Row n leads to state 4 + n, so row 2 gives state 6.
			changeState(4 + lastMode);

			break;
		  default: break;
		  
		}	

	}  

	/**
	 * Paints black everything outside the board rectangle, then the bevel lines and the eight
	 * corner and edge pieces.
	 */
	private final void drawMenuFrame (Graphics g) {
		
		 if(guardKey4!= Checksums.keys[4])return;
		fillBackground(g, 0);
		g.setColor(0);
		g.fillRect(0, 0, 240, boardY);
		g.fillRect(0, boardY + boardHeight + 1, 240, 320 - (boardY + boardHeight));
		g.fillRect(0, boardY, boardX + 7, boardHeight + 1);
		g.fillRect(boardX + boardWidth - 7, boardY, 240 - (boardX + boardWidth - 7), boardHeight + 1);
		drawVerticalBorder(g, boardX + 9, boardY + 109, boardY + boardHeight - 78, true);
		drawVerticalBorder(g, boardX + boardWidth - 13, boardY + 109, boardY + boardHeight - 78, false);
		drawHorizontalBorder(g, boardX + 81, boardY + 8, boardX + boardWidth - 81, true);
		drawHorizontalBorder(g, boardX + 70, boardY + boardHeight - 11, boardX + boardWidth - 70, false);
		g.drawImage(menuBgImages[0], boardX, boardY + 1, 20);
		g.drawImage(menuBgImages[4], boardX + 2, boardY + 65, 20);
		g.drawImage(menuBgImages[6], boardX, boardY + boardHeight - 77, 20);
		g.drawImage(menuBgImages[2], boardX + 1, boardY + boardHeight - 30, 20);
		g.drawImage(menuBgImages[1], boardX + boardWidth -81, boardY + 1, 20);
		g.drawImage(menuBgImages[5], boardX + boardWidth - 34, boardY + 65, 20);
		g.drawImage(menuBgImages[7], boardX + boardWidth - 25, boardY + boardHeight - 77, 20);
		g.drawImage(menuBgImages[3], boardX + boardWidth - 71, boardY + boardHeight - 30, 20);
		int t = state;
	}  

	/**
	 * A 4 px bevel with dark outer lines; highlight swaps the two middle colours so one side looks
	 * lit and the other shaded.
	 */
	private final void drawVerticalBorder(Graphics g, int x, int y1, int y2, boolean highlight) {
		
		 if(guardKey3!= Checksums.keys[3])return;
		g.setColor(0x242400);
		g.drawLine(x, y1, x, y2);
		g.setColor(highlight ? 0x6D6D55 : 0x494955);
		g.drawLine(x + 1, y1, x + 1, y2);
		g.setColor(highlight ? 0x494955 : 0x6D6D55);
		g.drawLine(x + 2, y1, x + 2, y2);
		g.setColor(0x242400);
		g.drawLine(x + 3, y1, x + 3, y2);
	}  

	private final void drawHorizontalBorder(Graphics g, int x1, int y, int x2, boolean s) {

		 if(guardKey5!= Checksums.keys[5])return;
		g.setColor(0x242400);
		g.drawLine(x1, y, x2, y);
		g.setColor(s ? 0x6D6D55 : 0x494955);
		g.drawLine(x1, y + 1, x2, y + 1);
		g.setColor(s ? 0x494955 : 0x6D6D55);
		g.drawLine(x1, y + 2, x2, y + 2);
		g.setColor(0x242400);
		g.drawLine(x1, y + 3, x2, y + 3);
	}  

	private final void drawMenuList2(Graphics g){
		
		
		 if(guardKey3!= Checksums.keys[3])return;

		int k = 84;				
		int np = rowHeight;
		int nz = 5;
		// Centres five rows of rowHeight in 320 px; a rowHeight of 40 gives top 60.
		int top = (320 - np * 5) / 2;

		
		drawMenuFrame(g);
		

		for(int i=0;i<6;i++){

			g.drawImage (buttons[i], k+17, top + nz + np * i, 20);

		}
		// Buttons 6 to 11 are the highlighted forms of buttons 0 to 5, drawn over the selected
		// row.
		g.drawImage(buttons[lastMode+6], k+17, top + nz + (np)*lastMode, 20);
		
		// Button 12 is drawn on both sides of the selected row, 4 px higher.
		g.drawImage (buttons[12], k - 5-17, (top+nz+np*lastMode-4), 20);
		
		g.drawImage (buttons[12], k + 72-3, (top+nz+np*lastMode-4), 20);
		
		
		
	}  

	private final void handleIntroKey(int keyCode) {
		
		 if(guardKey4!= Checksums.keys[4])return;
		switch(keyCode){
			 // Key 1 starts the first scenario at difficulty 0.
			 case Canvas.KEY_NUM1: 
			 chapter2=firstScenario;
			 difficulty=0;
			 setInBattle(true);
			 initGameState();
			 break;
		     case -7: case Canvas.KEY_NUM2:
			 changeState(3);break;
			 default:break;
		}

	}  

	private final void drawHelpText(Graphics g){
		
		
		 if(guardKey6!= Checksums.keys[6])return;
			drawMenuFrame(g);
			g.setColor(0xFFFFFF);
			for(int i=0;i<3;i++){
				
				
				// Lines labels[23] to labels[25] end at y 166; a lineHeight of 13 puts them at
				// 126, 146 and 166.
				g.drawString(labels[23+i], 61, 160 - (lineHeight + 7) * (2 - i) + 6, 0);
			}
			
			// Drawn centred at x 120, using TOP so y is its top edge.
			g.drawString(labels[26], 120, 160 + (lineHeight << 1) + 20, Graphics.TOP | Graphics.HCENTER);  


	}  

	private final void handleOptionKey(int keyCode){
		
		 if(guardKey5!= Checksums.keys[5])return;
		switch(keyCode) {
	        case -7:case Canvas.KEY_NUM0:changeState(3);break;
	        case KEY_SOFT_LEFT2: case -5:
		        
		        // Choice 0 starts a new game; choice 1 loads the scenario and switches to state 1.
		        if (confirmChoice == 0) {        
		          initGameState();
		        }
		        else {
		          
			        
				    setMenuAction(turnSide == 0 ? 2 : 8);   
				    imageCache[7] = mirrorImage(imageCache[7]);
				    imageCache[5] = mirrorImage(imageCache[5]);
			        loadUnitImages(0);
			        guarantee = true;        
				    loadScenario();		            
				    changeState(1);
		            // Set after changeState(1), so the state change runs before accuracyBonus
		            // takes its new value.
		            accuracyBonus = enemyCount-1;            
		          
		        }
		        
	        break;
	        // Choice 1 can be selected only when playerName != " "; otherwise both keys keep
	        // choice 0.
	        case -2: confirmChoice = confirmChoice == 0 && playerName != " " ? 1 : 0;break;
	        case -1: if (confirmChoice == 1)
	        {confirmChoice = 0;}
	        else
	          if (playerName != " ") confirmChoice = 1;
	        break;
	        default: break;
	    }          
	  }

}
