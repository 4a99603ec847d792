import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/*
 * 类游戏画面
 */
public class GameScreen extends GameCanvas implements Runnable
{
    //j2me使用
    private Midlet midlet;

    /** 关卡 **/
    public int chapter=2;
    public byte firstScenario=1;
    public byte lastScenario=1;
    public boolean canContinue=false;

    // 加载图片组
    public int imageGroupA=0;
    public int imageGroupB=1;
    public int imageGroupC=3;
    public int imageGroupD=4;
    public int imageGroupE=5;

    protected static final int CODE_B = 89;
    protected static final int CODE_LIMIT=91;
    protected static final int KEY_CODE_GOTO=24;
    protected static final int CODE_MAIN=87;

    public final int slotCount=6;
    public static final int KEY_SOFT_LEFT2 = -6;
    public static final int CANCEL_STATE = -7;

    public int[] pendingIds=new int[]{0,0,0,0,0,0,0,0,0,0};
    public int pendingCount=0;
    public boolean busy=false;
    
    /** 该画面需要图片 **/
    public Image splashImage=null;
    public Image introImage=null;
    public int bigImageCount=5;
    public Image[] battleImages=new Image[bigImageCount];
    public int menuBgCount=8;
    public Image[] menuBgImages=new Image[menuBgCount];
    public int buttonCount=13;
    public Image[] buttons=new Image[buttonCount];
    public int arrowCount=4;
    public Image[] arrowImages2=new Image[arrowCount];
    public int spriteCount=1;
    public Image[] panelImages2=new Image[spriteCount];
    public int cursorShift=2;
    public Image[] tileImages=new Image[cursorShift];
    public int commandCount=4;
    public Image[] commandImages=new Image[commandCount];
    public int cmdCount=3;
    public Image[] cmdImages=new Image[cmdCount];
    public int paintDelay=0;
    public String[] endingLines=null;
    public static long lastFrameTimeA;
    public int animCount = 12;
    public Image animations[] = new Image[animCount];
    public int etcCount = 26;
    public Image iconImages[] = new Image[etcCount];
    public int boxCount = 6;
    public Image boxImages[] = new Image[boxCount];
    public int battleInfoCount = 4;
    public Image battleInfoImages[] = new Image[battleInfoCount];
    public static long elapsedStartMs;
    public int cachedCount = 9;
    public Image cachedImages[] = new Image[cachedCount];
    public int skyCount=5;
    public Image panelImages[] = new Image[skyCount];
    public int intro2Count=2;
    public Image cardImages[] = new Image[intro2Count];
    public int currentScene=0;
    public int effectCount = 5;
    public Image effectImages[] = new Image[effectCount];
    public byte bannerOffset=4;
    public byte portraitIndex=5;
    private Player midiPlayer = null;
    private int currentMidiId = -1;
    private int mapOffsetX = -1;
    private int cursorRow=1;
    private int frame=0;
    private int sceneX14 = 1;
    private int sceneY15 = 2;
    private int bottomIndex = 3;
    private int pageSize = 4;
    private int trailCount = 5;
    private int cursorCol = 6;
    public int loadingCount = 3;
    public Image loadingImages[] = new Image[loadingCount];
    public int blinkPhase=0;
    public int introStep=0;
    public boolean commanderDead=false;
    public Image[] arrowImages=new Image[2];

    public boolean redrawPending=false;
    public boolean infoVisible = false;
    int paintCount = 0;
    int keyHeld = 0;

    protected static final int KEY_ONE = 1;
    protected static final int KEY_SOFT_LEFT = 1;
    
    protected static final int ACTION_ATTACK_FLAG = 2;
    protected static final int MODE_OPTIONS = 2;
    protected static final int MODE_PAUSE = 88;
    protected static final int OPT_FOUR = 4;
    protected static final int OPT_NINE = 9;
    // 状态
    private static int state;
    // 次状态
    private static int subState;
    public int savedView = -1;
    protected static int displayMode;
    public int phase = 11;
    int phaseLimit = 6;

    int arrowIndex=0;

    public int gaugeValue = 0;

    /**
     * Per-frame arrow offsets, indexed by arrowIndex 0..phase.
     */
    public int[] arrowOffsetX= {0,2,12,22,33,43,55,67,79,92,104,118};
    public int[] arrowOffsetY= {-5,-5,-3,3,-9,-9,-9,-4,-6,-6,-1,22};

    public int[] frameDelays= {50,50,50,60,70,80,90,100,50,50,50,50};

    public boolean fieldReady=true;
    // 进入新状态时置为true
    private static boolean stateEntered;

    protected static final int stateTitleBack = 7;
    protected static final int stateMenu = 21;

    protected static final int MAX_ROW = 84;
    protected static final int STATE_DIALOG_CONFIRM = 86;

    private int confirmChoice = 0;
    private int menuCursor = 0;
    private static int cornerVariant = 0;

    protected static final int ACTION_ROLLBACK = 1;
    protected static final int ACTION_TYPEII = 2;
    protected static byte[] configBytes;
    protected static String[] labels;
    private static String serverUrl;
    private static String playerName;

    public int creditIndex=0;

    public static boolean soundOn = false;
    public static boolean dialogOpen = false;
    public static int volumeLevel = 0;
    private static int sceneX=0;
    private static int lineCount=0;
    private static boolean isFirstRun;
    private static long currentTick=0;
    private static int animTick=0;

    private static int speedDelay=0;
    private static boolean quitting=false;

    // 各种尺寸（top、left、width、height)
    private static int menuX=0, menuY=0;
    private static int menuWidth=0, menuHeight=0;
    private static int boxX=0, boxY=0;
    private static int panelWidth=0, panelHeight=0;
    private static int dialogIndex=0;
    private static int boardX=0, boardY=0;
    private static int boardWidth=0, boardHeight=0;
    private static int rowHeight=0;
    private static int mapCursor = 0;
    private static int bossHp = 0;
    private static int brightness = 0;
    private static int lastKeyCode = 0;

    private static int lastMode = 0;

    protected static final int LAYOUT_MARGIN = 4;

    private static boolean battleFlag = false;
    private static int goldAmount = 0;
    private static int paletteSelect = 0;

    private static int[][] ownUnits;

    private static int[] damageTotals;

    protected static int[] countersB;
    private static int counter=0;
    private static int difficulty2=0;
    
    private static byte[] file;
    private static int actionIndex2=0;
    private static byte difficulty;
    private static byte chapter2;

    private static int lineHeight=0;

	protected Image backBuffer;

    private Thread gameThread;
    protected static int scrollOffset = 0;
    public Display display;

    // 完整性校验值
    public static int guardKey0 = 63281;
    public static int guardKey1 = 39817;
    public static int guardKey2 = 11507;
    public static int guardKey5 = 20631;
    public static int guardKey7 = 14423;

    /**
     * super(false) keeps key events flowing to the key handlers. display must be assigned before
     * startGame(), which calls display.setCurrent(this).
     */
    public GameScreen(Midlet midlet)
    {
        super(false);
        this.setFullScreenMode(true);
        this.midlet=midlet;
        display=Display.getDisplay(midlet);
        startGame();
    }

    /**
     * 每帧的画面处理
     */
    protected final void renderFrame() {
        // Each frame does nothing unless Checksums.keys[2] matches guardKey2. Otherwise it replays
        // lastKeyCode while sound is off, restarts state music, and repaints the whole 240x320
        // screen.
        if (Checksums.keys[2] != guardKey2) return;
        if(!soundOn && lastKeyCode >= 0){
            setMenuAction(lastKeyCode);
        }
        if (state == 12)
        {
            switch (subState)
            {
                case 6:
                case 8:
                    break;
                default:
                    // In state 12, the menu screen is rebuilt every frame except in sub-states 6
                    // and 8, or once the commander is dead.
                    if(!commanderDead){
                        initMenuScreen();
                    }
                    break;
            }

            if(dialogOpen){
                volumeLevel = savedView;
            }
            if (commanderDead)
            {
                playMidi(cursorCol,cursorRow);
            }
        }
        if (state == 14) {
            playMidi(sceneX14, mapOffsetX);
        }
        if (state == 13) {
            playMidi(frame, cursorRow);
        }
        if (state == 15) {
            playMidi(sceneY15, mapOffsetX);
        }

        repaint(0, 0, 240, 320);
    }

    public void quit(boolean bDestHis)
    {
        // quitting is set so the run loop stops ticking. MIDI is stopped before notifyDestroyed().
        if (Checksums.keys[5] != guardKey5) return;
    	stopMidi();
        quitting=true;
        midlet.notifyDestroyed();
    }

    /**
     * 游戏初始化
     */
	public void startGame() {
		if (Checksums.keys[5] != guardKey5) return;
		initLayout();
		display.setCurrent(this);
		// Only one game thread is ever started, even if startGame() runs again.
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * 游戏初始化
	 */
	private final void initLayout() {
    	if (Checksums.keys[7]!=guardKey7) return;
		// Each chapter covers six scenarios, chapter n giving 6n-5..6n (chapter 2 gives 7..12).
		// Any chapter outside 1..4 keeps the field defaults 1..1.
		if(chapter==1){
			firstScenario = 1;
			lastScenario = 6;
		}
		if(chapter==2){
			firstScenario = 7;
			lastScenario = 12;
		}
		if(chapter==3){
			firstScenario = 13;
			lastScenario = 18;
		}
		if(chapter==4){
			firstScenario = 19;
			lastScenario = 24;
		}
		quitting = false;
		lineHeight = 15;
		panelWidth = 118;
		panelHeight = 122;
		// Boxes are centred on a 240x320 screen: panel at (61,99), menu at (12,50), board at
		// (3,3).
		boxX = (240 - panelWidth) / 2;
		boxY = (320 - panelHeight) / 2;
		menuWidth = 216;
		menuHeight = 220;
		menuX = (240 - menuWidth) / 2;
		menuY = (320 - menuHeight) / 2;
		// countersB needs at least two elements here. With menuX=12 and menuWidth=216 this gives
		// -38 and 218.
		countersB[0] = menuX - 50;
		countersB[1] = menuX + menuWidth - 10;
		rowHeight = 21;
		boardWidth = 234;
		boardHeight = 314;
		boardX = (240 - boardWidth) / 2;
		boardY = (320 - boardHeight) / 2;
		loadLoadingImages();
		// The back buffer is 360x360, larger than the 240x320 screen.
		backBuffer = createBackBuffer(backBuffer, 360, 360);
		loadGame();
		bossHp = lineHeight + 7;
		brightness = difficulty2;
		dialogIndex = 0;
		// speedDelay is the minimum gap in ms between ticks. configBytes[0]=2 gives 100 ms, so at
		// most ten updates per second.
		speedDelay = configBytes[0] * 20 + 60;
		// Timed scrolling in states 14 and 16 cannot step until at least 4 s from here.
		currentTick = System.currentTimeMillis() + 4000;
		changeState(0);
	}

    /**
     * ゲームの状態の変更
     */
	private final void changeState(int p_state)
    {
    	if(Checksums.keys[0]!=guardKey0) return;
        state=p_state;

		// Entering any state sets stateEntered and zeroes dialogIndex, so per-state tick counters
		// start again from 0.
		stateEntered = true;
        dialogIndex = 0;
        
        System.out.println("state = "+p_state);

        switch(p_state)
        {
            case 12:
                commanderDead=false;
	            initPlayState();
	            playMidi(bottomIndex, mapOffsetX);
                break;
            case 5:
                stopMidi();
                // Once chapter2 is past lastScenario, progress resets to the first scenario of the
                // chapter with both text lines blanked.
                if(chapter2 > lastScenario) {
                    difficulty = 0;
                    chapter2 = firstScenario;
                    serverUrl = " ";
                    playerName = " ";
                    break;
                }
                serverUrl = "   \u7b2c"+Integer.toString(chapter2)+"\u5173\uff1a";
                serverUrl+=labels[45];
                // The second line is built only when difficulty is 1. Otherwise it is blanked and
                // confirmChoice is cleared.
                if(difficulty == 1) {
                    playerName = "   \u7b2c"+Integer.toString(chapter2)+"\u5173\uff1a";
                    playerName+=labels[46];
                }else{
                    playerName = " ";
                    confirmChoice = 0;
                }
                break;
            case 6:
                cornerVariant = 0;
                break;
            case 8:
	            try {
		            splashImage= Image.createImage("/about.png");
	            } catch (Exception e) {
	            }
                break;
            case 9:
	            stopMidi();
				quit(false);
				break;
            case 13:
                playMidi(frame, cursorRow);
                break;
            case 14:
				unloadImages(imageGroupD);
	            playMidi(sceneX14,mapOffsetX);
                break;
            case 15:
	            unloadImages(imageGroupE);
	            playMidi(sceneY15, mapOffsetX);
                break;
            case 16:
	            stopMidi();
				loadIntroImages2();
                break;
            case 17:
				stopMidi();
                break;
            case 3:
                stopMidi();
				unloadImages(imageGroupB);
				unloadImages(imageGroupD);
				unloadImages(imageGroupC);
				loadArrowImages2();
				loadMenuImages2();
				loadCommandImages();
	            lastMode=0;
                break;
			case 18:
				creditIndex = 0;
				// Setting lastFrameTimeA to -1 restarts the credit page timer used by state 18.
				lastFrameTimeA = -1;
				canContinue = false;
				difficulty = 0;
				chapter2 = firstScenario;
				playMidi(bottomIndex, mapOffsetX);
				break;
			case 0:
				try {
					introImage = Image.createImage("/com2us.png");
				} catch (Exception ex) {

				}
				break;
            case 1:
	            stopMidi();
				loadMapImages();
                initTileMap();
    			iconImages[14]=null;
                loadGameImages();
                try
                {
                    cmdImages[2]= Image.createImage("/cmd2.png");
					loadBattleInfoImages();
                    // Battle backgrounds 1..5 are loaded. An exception skips whatever remains in
                    // this block, but the state change still completes.
                    for (int i = 1; i < 6; i++) {
                        loadUnitBattleBackground(i);
                    }
                }
                catch(Exception e)
                {
                    System.out.println("loadIntroImages(): " + e);
                }

                break;
            case 2:
	            stopMidi();
				unloadImages(imageGroupA);
                gaugeValue = 0;
                arrowIndex = 0;

                loadTitleImages();
                loadMenuImages2();
                loadCommandImages();
				setMenuAction(1);
				break;
			case 4:
                stopMidi();
                // initGameState() runs only at the very start of a run: difficulty 0 and the
                // chapter's first scenario.
                if(difficulty == 0 && chapter2 == firstScenario) {
                    chapter2 = firstScenario;
                    initGameState();
                }
                break;
		}
	}

    private static long frameTimeMs=0;
    private static long lastTickMs=0;

    /**
     * メインループ。フレーム管理。
     */
    public void run()
    {
        if (Checksums.keys[2]!=guardKey2) return;
        while(true)
        {
            if(!quitting)
            {
				frameTimeMs = System.currentTimeMillis();
                // The loop yields instead of sleeping and updates only after more than speedDelay
                // ms have passed since the last update.
                if(frameTimeMs > lastTickMs + speedDelay){
                    lastTickMs = frameTimeMs;
                    tick();
                }

                Thread.yield();
            }
        }
    }

    /**
     * 状態の更新と再描画
     */
    private final void tick()
    {
    	if(Checksums.keys[7]!=guardKey7) return;

        updateState();
        requestRedraw();
    }

    /** @return 返回當前画面的活动時間 */
    public static int stateElapsedMs()
    {
        if (Checksums.keys[1]!=guardKey1) return 0;
        // A negative lastFrameTimeA means "restart timing". The first call after a reset returns 0
        // and stamps the start. Callers set -1 to begin a new interval.
        if (lastFrameTimeA < 0) lastFrameTimeA = System.currentTimeMillis();
        return (int)(System.currentTimeMillis() - lastFrameTimeA);
    }
    public static int elapsedMs() {
        if (Checksums.keys[7]!=guardKey7) return 0;
        // Uses the same negative-means-restart rule as stateElapsedMs(), with elapsedStartMs.
        if(elapsedStartMs < 0)
            elapsedStartMs = System.currentTimeMillis();
        return (int)(System.currentTimeMillis() - elapsedStartMs);
    }
    
    private final void updateState()
    {
    	if(Checksums.keys[7]!=guardKey7) return;
        switch(state)
        {
            case 0:
            {
                // blinkPhase flips between 0 and 1 on every tick of the intro.
                if(blinkPhase == 0){
                    blinkPhase = 1;
                }else{
                    blinkPhase = 0;
                }

                // Step 0 loads title images and step 2 loads resources. Steps 3..7 each wait over
                // 1000 ms, resetting the timer for the next step, so the intro takes at least 5 s.
                // It leaves for state 2 at step 10.
                switch (introStep){
                    case 0:
                        loadTitleImages();
                        introStep++;
                        break;
                    case 1:
                        introStep++;
                        break;
                    case 2:
                        loadResources();
                        introStep++;
                        break;
                    case 3:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            lastFrameTimeA=-1L;
                        }
                        break;
                    case 4:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            lastFrameTimeA=-1L;
                        }
                        break;
                    case 5:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            lastFrameTimeA=-1L;
                        }
                        break;
                    case 6:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            lastFrameTimeA=-1L;
                        }
                        break;
                    case 7:
                        if (stateElapsedMs() > 1000){
                            introStep++;
                            lastFrameTimeA=-1L;
                        }
                        break;
                    case 8:
                        introStep++;
                        break;
                    case 9:
                        introStep++;
                        break;
                }
                dialogIndex++;
                if(introStep == 10){
                    changeState(2);
                }
                break;
            }
            case 1:
            {
                dialogIndex++;
                // resetScreen() runs once, on the second tick after entering state 1, because
                // dialogIndex was zeroed on entry.
                if (dialogIndex == 2)
                {
                    resetScreen();
                    if(battleFlag)
                        loadGame();
                }
                break;
            }
            case 2:
                // Each time frameDelays[arrowIndex] ms pass, the gauge first rises from 0 to 11,
                // then arrowIndex advances.
                if (stateElapsedMs() > frameDelays[arrowIndex])
                {
                    lastFrameTimeA=-1;

                    if (gaugeValue <= 10){
                        gaugeValue++;
                    }else{
                        arrowIndex++;
                    }
                }
                // arrowIndex wraps after phase (11), so it stays within 0..11. This matches the
                // 12-entry frameDelays and arrowOffset tables, so phase must stay below their
                // length.
                if (arrowIndex > phase)
                {
                    arrowIndex = 0;
                }
                break;
			case 12:
			{
				update();
			}
			break;
            case 14:
            {
                // Every 1500 ms the text scrolls up by lineHeight+2 (17 px). At 0, animTick counts
                // held steps until it exceeds byte 6 of the current 8-byte record in file, then
                // moves to the next record.
                if(frameTimeMs >= currentTick && isFirstRun){
	                sceneX -= lineHeight+2;
                    if(sceneX<=0){
                        sceneX = 0;
                        animTick++;
                        if(file[actionIndex2+6]<animTick){
                            actionIndex2+=8;
                            animTick = 0;
                            advanceStory();
                        }
                    }
	                // Visible line count for the remaining height, e.g. sceneX=0 gives
	                // (320-0-32)/17 = 16.
	                lineCount = (320 -sceneX -32) / (lineHeight+2);
                    currentTick = System.currentTimeMillis() + 1500;
                }
                break;
            }
            case 16:
            {
                if(frameTimeMs >= currentTick){
    	            // endingLines must be non-null while in state 16.
    	            int len = endingLines.length;
    	            sceneX -= lineHeight+2;
	                // Scrolling stops once half the text height has passed, e.g. 20 lines end at
	                // -170, then jumps to the full height -340.
	                if(sceneX<=-len*(lineHeight+2)/2){
	                    sceneX = -len*(lineHeight+2);
	                    animTick++;
                        // With goldAmount 25 this stores (40-25)*1000 = 15000.
                        damageTotals[2]=(40-goldAmount)*1000;
						buildMoveList();
                        paletteSelect = 0;
                        // State 17 is entered before menu action 8 is set. lineCount below is
                        // still updated after the state change.
                        changeState(17);
                        setMenuAction(8);
	                }
    	            lineCount = (320 -sceneX) / (lineHeight+2);
                    currentTick = System.currentTimeMillis() + 2000;
                }
                break;
            }
			case 18:
			{
				// Each credit page shows for over 3000 ms. creditIndex cycles 0..7.
				if (stateElapsedMs() > 3000) {
					creditIndex++;
					lastFrameTimeA = -1;
					if (creditIndex > 7) {
						creditIndex = 0;
					}
				}
				repaint(0,0,240,320);
				break;
			}
        }
    }
}
