/*
 * A MIDlet file browser that lists the device's file-system roots, shows a chosen folder on a
 * shared SelectionCanvas, and hands the selected entry to a player, viewer, editor or extractor
 * according to its lower-cased extension. Soft-key commands and list selections from every screen
 * arrive in commandAction, which routes them by comparing the command and the source screen by
 * identity. The folder on show lives in currentConnection, which displayFolder replaces. File URLs
 * are rebuilt from its path and name plus the selected row. Multi-row copy, cut and delete collect
 * names in a clipboard stack for FileCopyTask or FileManager.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Also stores itself in the static main field, so other screens can reach the running instance
 * through getMain without being passed a reference.
 */
public class Main extends MIDlet implements CommandListener{

    /**
     * Display labels used both as Command labels and as list rows; MANAGEMENT_PANEL is also
     * compared against the selected root row text to open the settings menu.
     */
    public static String MY_TELEPOHNE = "Мой телефон";
    public static String REFRESH = "Обновить";
    public static String EXIT = "Выход";
    public static String BACK = "Назад";
    public static String CUT = "Вырезать";
    public static String COPY = "Копировать";
    public static String INSERT = "Вставить";
    public static String RENAME = "Переименовать";
    public static String CREATE_FILE = "Создать файл";
    public static String MAKE_DIR = "Создать папку";
    public static String PEREFERENCE = "Свойства";
    public static String PLAYER = "Проигрыватель";
    public static String DELETE = "Удалить";
    public static String MARK = "Отметить";
    public static String PATH = "Путь";
    public static String ENTER = "Перейти";
    public static String CANCEL = "Отменить";
    public static String SEND = "Отправить";
    public static String SENDING = "Передача";
    public static String SAVE_THIS = "Сохранить здесь";
    public static String RECUT = "Разрезать";
    public static String OPEN_WITH = "Отркрыть...";
    public static String OK_STR = "ОК";
    public static String ICON_SIZE = "Размер значков";
    public static String MANAGEMENT_PANEL = "Панель управления";
    public static String INFO = "Информация об устройстве";
    public static String BACKGROUND_IMAGE= "Фоновый рисунок";
    /**
     * Prefixed to icon resource names in the constructor, so "dir.png" is loaded as
     * "/24x24/dir.png".
     */
    public static String imageDir = "/24x24/";
    public static String TEXT_EDITOR = "Текстовый редактор";
    public static String MUSIK_PLAYER = "AM Player";
    public static String UnZiper = "UnZip";
    /**
     * The row order here must match the switch cases 0, 1 and 2 in commandAction and the icon
     * array built in getOpenWithList.
     */
    public static String[] OPEN_WITH_LIST = {TEXT_EDITOR,MUSIK_PLAYER,UnZiper};
/**
 * Commands are compared by identity in commandAction, so two commands with the same label, such as
 * paste and remove, are still told apart. The numbers are MIDP priorities, where lower values rank
 * higher in the menu.
 */
public final static Command mytelephone = new Command(MY_TELEPOHNE,Command.SCREEN,9);
public final static Command refresh = new Command(REFRESH,Command.SCREEN,12);
public final static Command exit = new Command(EXIT, Command.EXIT, 14);
public final static Command back = new Command(BACK, Command.BACK, 0);
public final static Command cut = new Command(CUT, Command.SCREEN, 2);
public final static Command copy = new Command(COPY, Command.SCREEN, 1);
public final static Command paste = new Command(INSERT, Command.ITEM, 0);
public final static Command remove = new Command(INSERT, Command.ITEM, 0);
public final static Command rename = new Command(RENAME, Command.SCREEN, 4);
public final static Command createFile = new Command(CREATE_FILE, Command.SCREEN, 6);
public final static Command createDir = new Command(MAKE_DIR, Command.SCREEN, 5);
public final static Command pereference = new Command(PEREFERENCE, Command.SCREEN, 11);
public final static Command player = new Command(PLAYER, Command.SCREEN, 0);
public final static Command OK = new Command(OK_STR,Command.SCREEN,0);
public final static Command delete = new Command(DELETE, Command.SCREEN, 3);
public final static Command epath = new Command(PATH,Command.SCREEN,10);
public final static Command enter = new Command(ENTER,Command.ITEM,0);
public final static Command backToList = new Command(BACK,Command.BACK,1);
public final static Command mark = new Command(MARK,Command.SCREEN,15);
public final static Command cancel = new Command(CANCEL,Command.SCREEN,7);
public final static Command send = new Command(SEND,Command.SCREEN,5);
public final static Command sending = new Command(SENDING,Command.SCREEN,0);
public final static Command savethis = new Command(SAVE_THIS,Command.SCREEN,0);
public final static Command recut = new Command(RECUT,Command.SCREEN,7);
public final static Command openWith = new Command(OPEN_WITH,Command.SCREEN,0);
public final static Command backgroundImage = new Command(BACKGROUND_IMAGE,Command.SCREEN,0);

    public static String[]GRAPHICSDIR = {"graphics/","images/","photos/","фото/","картинки/","изображения/"};
    public static String[]MUSICDIR = {"music/","sound/","ringtones/","songs/","музыка/","рингтоны/","recording/"};
    public static String[]OTHERDIR = {"other/","extra/","gallery/","themes/"};
    public static String[]VIDEODIR = {"videos/","video/","видео/",};
    /**
     * Matched with endsWith against lower-cased names, so every entry must be lower case and begin
     * with the dot. For example, "photo.jpg" matches ".jpg" but not ".jpeg".
     */
    public static String[]GRPHICFILE = {".png",".jpg",".gif",".jpeg"};
    public static String[]SONGFILE = {".mp3",".aac",".wma",".wav",".mid",".midi",".amr",};
    public static String[]TEXTFILE = {".txt",".info",".cpp",".java",".prc"};
    public static String[]VIDEOFILE = {".3gp",".3g2",".avi",".mpeg",".mpg4",".mp4",".mpg",".wmv"};
    public static String[] ARHIVEFILE = {".zip",".rar",".tar",".jz",".7z",".iso",".nth"};
    public static String[] JAVAFILE = {".jar",".jad",".class"};
    public static String[] FLASHFILE = {".swf",".fla"};
    public static String[] PPTFILE = {".ppt",".pptx"};
    public static String[] DOCFILE = {".doc",".docx",".rtf"};
    public static String[] XLSFILE = {".xls",".xlsx"};
    public static String[] EXEFILE = {".exe"};
    public static String[] COMFILE = {".com"};
    public static String[] CMDFILE = {".cmd",".bat"};
    public static String[] WEBDOCUMENT = {".htm",".html",".php",".asp",".wml",".oms",".mht",".xml"};
    public static String[] CONFIGFILE = {".ini",".conf",".inf"};

    private TextBox pathBox;
    /**
     * rootList holds the drive list. filesList is the single folder view that initFilesList
     * rebuilds from scratch.
     */
    public SelectionCanvas rootList,filesList;
    private SelectionCanvas openWithList;
    /**
     * The open connection for the folder on show. currentFileURL, currentURL, onDrive and the back
     * and ".." handling all derive paths from its getPath and getName.
     */
    public FileConnection currentConnection;
    public String currentFolder;
    public VideoPlayer videoPlayer;
    public FileCutter fileCutter;
    public FileManager fileOperations;
    public MusicPlayer musicPlayer;
    public static ScreenImage soundLink;
    public FileEditor textViewer;
    public static ScreenImage textReader,webReader;
    public static Main main;
    public static Displayable previousDisplayable;
    /**
     * Scratch fields shared by displayRoots and displayFolder for walking listings. They carry no
     * state between calls.
     */
    private Enumeration entries;
    private String entryName,lowerName;
    public Ticker ticker;
    /**
     * Set only after a multi-item copy (listCopied) or cut (listCut). They choose the list-based
     * FileCopyTask path instead of the single-item fileOperations path when pasting.
     */
    public boolean listCopied = false;
    public boolean listCut = false;
    /**
     * The folder URL the multi-row copy or cut names came from, paired with clipboard when
     * pasting.
     */
    private String sourceUrl;
    public int itemCount;
    public static Image dir,musicdir,videodir,graphicdir,otherdir
                        ,	file,filesong;
    private Image videoIcon,archiveIcon;
    public static Image fileweb;
    private Image javaIcon,imageIcon;
    public static Image filetxt;
    private Image confIcon,docIcon,upIcon;
    public static Image[] playerImages;
    public static Image help;
    private Image settingsIcon,rootIcon;
    public static Image closeImg,menuImg,minimazeImg;
    /**
     * Holds bare entry names rather than full URLs, so they only make sense together with
     * sourceUrl or the folder read at delete time.
     */
    private Stack clipboard;
    
    /**
     * Loads icons, creates the FileManager and shows the root list, then builds the folder list.
     * SettingsScreen.loadIconSetting runs before any image is read.
     */
    public Main()
    {      
           main = this;
            // Construction continues only when the descriptor's MIDlet-Vendor property equals this
            // exact string. Otherwise an error screen is shown, the thread sleeps five seconds and
            // the MIDlet ends.
            if (getAppProperty("MIDlet-Vendor").equals("Sample Studio"))
            {
            SettingsScreen.loadIconSetting();
            try
            {
            dir = Image.createImage(imageDir+"dir.png");
            file = Image.createImage(imageDir+"file.png");
            filesong = Image.createImage(imageDir+"song.png");
            videoIcon = Image.createImage(imageDir+"video.png");
            imageIcon = Image.createImage(imageDir+"image.png");
            archiveIcon = Image.createImage(imageDir+"rar.png");
            fileweb = Image.createImage(imageDir+"web.png");
            javaIcon = Image.createImage(imageDir+"jar.png");
            filetxt = Image.createImage(imageDir+"txt.png");
            confIcon = Image.createImage(imageDir+"conffile.png");
            docIcon  = Image.createImage(imageDir+"doc.png");
            upIcon = Image.createImage(imageDir+"up.png"); 
            help = Image.createImage(imageDir+"help.png");
            settingsIcon = Image.createImage(imageDir+"seting.png");
            rootIcon = Image.createImage(imageDir+"root.png");
            closeImg = Image.createImage("/close.png");
            minimazeImg = Image.createImage("/minimaze.png");
            // The index order here is the order other classes read playerImages by, so new images
            // belong at the end.
            playerImages = new Image[]{Image.createImage("/play.png"),
            Image.createImage("/stop.png"),
            Image.createImage("/previous.png"),
            Image.createImage("/next.png"),
            Image.createImage("/song_set.png"),
            Image.createImage("/cut1.png"),
            Image.createImage("/cut2.png"),
            Image.createImage("/cut.png")};
            
            }catch(IOException e){}
           
           // Created before displayRoots, so it exists before any folder command can reach it.
           fileOperations = new FileManager(this);
            displayRoots();
            }
            else
            {            
            message("Нарушена структура программы!!!",3);
             try{
                 Thread.sleep(5000);
                 }
             catch(Exception e){}
             notifyDestroyed();
            }
                            
                // Runs after both branches, so filesList exists before the first root is opened
                // from rootList.
                initFilesList();
    }
    
/**
 * Builds a fresh rootList on each call, so selections made earlier are dropped. Drive names come
 * from FileSystemRegistry, for example "E:/". Two fixed rows follow them, and commandAction tells
 * those rows apart from drives by their text.
 */
public void displayRoots()
{
    rootList =  new SelectionCanvas(System.getProperty("microedition.platform"),closeImg);
            rootList.addCommand(exit);
            rootList.listener = this;
            rootList.multiSelect =false;
            entries = FileSystemRegistry.listRoots();
            while(entries.hasMoreElements())
            rootList.addEntry((String)entries.nextElement(), rootIcon);
            entries = null;
            rootList.addEntry(MANAGEMENT_PANEL, settingsIcon);
            rootList.addEntry("О программе", help);
            DisplayHelper.setScreen(rootList);
}

public void displayFolder(String thisFolder)
{   
                         filesList.reset();
                         filesList.setTitle(thisFolder);
                         //*************************Сортировка по папкам и файлам************************
                         filesList.addEntry("...",upIcon);
                         Stack directories = new Stack();
                         Stack files = new Stack();         
                             
                         try{
                             // The connection opened here becomes currentConnection and stays
                             // open: later URL building reads its path and name.
                             currentConnection = (FileConnection)Connector.open("file://"+thisFolder,Connector.READ);
                             // The true flag includes hidden entries in the listing.
                             entries = currentConnection.list("*", true);            
                                while(entries.hasMoreElements())
                                {
                                 lowerName = (String)entries.nextElement();
                                 // FileConnection.list marks directories with a trailing slash,
                                 // which is the only test used to separate them from files.
                                 if(lowerName.endsWith("/"))
                                 directories.addElement(lowerName);                  
                                 else                       
                                 files.addElement(lowerName);                          
                                }
                                for (int i=0; i< directories.size(); i++){
                                 entryName = directories.elementAt(i).toString();
                                 lowerName = entryName.toLowerCase();
                                 filesList.addEntry(entryName, iconFor(lowerName));                                             
                                } 

                                for (int i=0; i< files.size(); i++){
                                 entryName =files.elementAt(i).toString();
                                 lowerName = entryName.toLowerCase();                 
                                 filesList.addEntry(entryName, iconFor(lowerName));
                                }
                                 // The screen is shown only after both loops finish, so a listing
                                 // error leaves the previous screen up behind the error message.
                                 DisplayHelper.setScreen(filesList);//настоящая папка
                                 entries = null;
                          }catch(Exception e){message(e.toString(),0);}                                         
                               
            }
                    
        /**
         * Expects a lower-cased name. The first matching group wins, in this order: folder, image,
         * video, song, text, archive, Java, document, web, config. Anything else gets the generic
         * file icon. For example "notes.txt" returns filetxt, and "setup.bin" returns file.
         */
        private Image iconFor(String entry)
        {              
                if (entry.endsWith("/"))
                return dir;                
                //image
            for (int i=0; i<GRPHICFILE.length; i++) 
            {          
               if (entry.endsWith(GRPHICFILE[i]))
               return imageIcon;
            }
                //video
            for (int i=0; i<VIDEOFILE.length; i++) 
            {          
               if (entry.endsWith(VIDEOFILE[i]))
               return videoIcon;
            }
            
            for (int i=0; i<SONGFILE.length; i++) 
            {          
               if (entry.endsWith(SONGFILE[i]))
               return filesong;
            }
            
            for (int i=0; i<TEXTFILE.length; i++) 
            {          
               if (entry.endsWith(TEXTFILE[i]))
               return filetxt;
            }
            
            for (int i=0; i<ARHIVEFILE.length; i++) 
            {          
               if (entry.endsWith(ARHIVEFILE[i]))
               return archiveIcon;
            }
            
            for (int i=0; i<JAVAFILE.length; i++) 
            {          
               if (entry.endsWith(JAVAFILE[i]))
               return javaIcon;
            }
            
            for (int i=0; i<DOCFILE.length; i++) 
            {          
               if (entry.endsWith(DOCFILE[i]))
               return docIcon;
            }

            for (int i=0; i<WEBDOCUMENT.length; i++) 
            {          
               if (entry.endsWith(WEBDOCUMENT[i]))
               return fileweb;
            }

            for (int i=0; i<CONFIGFILE.length; i++) 
            {          
               if (entry.endsWith(CONFIGFILE[i]))
               return confIcon;
            }
            return file;           
        }
        
        /**
         * thisName is the selected row text. The folder test uses it as given, and the extension
         * tests use the lower-cased copy. Handlers are tried in the order music, video, image,
         * HTML, RTF, text, ZIP, and the first match opens the file. Returns false when nothing
         * matched or the RTF viewer failed. A failing HTML reader falls through the remaining
         * tests and also ends at false.
         */
        private boolean openFile(String thisName){        
        String name = thisName.toLowerCase();
           if (thisName.endsWith("/"))
          {
            // Builds the child path. For example, path "/E:/" with name "music/" and entry "rock/"
            // gives "/E:/music/rock/".
            displayFolder(currentConnection.getPath() + currentConnection.getName()+thisName);
            return true;
          }
        //*******************music********************
        for (int i=0; i<SONGFILE.length; i++)
         if (name.endsWith(SONGFILE[i]))
         {
             // The player is created and initialised once, then reused for every later song.
             if(musicPlayer == null)
                {
                 musicPlayer = new MusicPlayer();
                       musicPlayer.init();
                }       
                musicPlayer.play(currentFileURL());
                return true;
         }
        //**************************************** 
        //video//
       for (int i=0; i<VIDEOFILE.length; i++)
         if (name.endsWith(VIDEOFILE[i]))
         {
                if(videoPlayer == null)
                {
                    videoPlayer = new VideoPlayer();                                                             
                }
                 videoPlayer.play(currentFileURL());
                return true;
         }
        //******************************************
        
       for (int i=0; i<GRPHICFILE.length; i++)
         if (name.endsWith(GRPHICFILE[i]))
         {
             // A new viewer is made for each image, unlike the music and video players, which are
             // kept.
             ImageViewer imageViewer = new ImageViewer();
                 imageViewer.open(currentFileURL());
                return true;
         }
       //*******************************************
       if (name.endsWith(".htm") || name.endsWith(".html"))
       {
            try{
                   HtmlReader htmlReader = new HtmlReader(currentFileURL());
                        htmlReader.showReader();
                        return true;
                    }catch(Exception e){message(e.getMessage(),0);}
       }
       if(name.endsWith(".rtf"))
       {
              try{
                  new RtfViewer(currentFileURL()).show();                              
                    }catch(Exception e){message(e.getMessage(),0);return false;}
        return true;
       }
       // ".php" also appears in WEBDOCUMENT, but it opens here in the text editor and shows the
       // web icon only in the list.
       if(name.endsWith(".txt") || name.endsWith(".inf")|| name.endsWith(".ini")
       || name.endsWith(".info")|| name.endsWith(".cpp")|| name.endsWith(".java")
       || name.endsWith(".cmd")|| name.endsWith(".bat")|| name.endsWith(".php"))
       {
            textViewer = new FileEditor(currentFileURL());
       return true;
       }
       // ".jar" and ".nth" files go to the ZIP extractor as well.
       if(name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".nth"))
       {
            new ZipExtractor(currentFileURL());
        return true;
       }
    return false;
    }
    
    /**
     * Needs musicPlayer to exist. The ticker is attached to the current filesList only, so a later
     * initFilesList call leaves it behind on the old list.
     */
    public void showTicker()
    {
        ticker = new Ticker(musicPlayer.getFileName()+"  Время:  "+musicPlayer.getDurationText());
        filesList.setTicker(ticker);
    }
    
    public void setTickerString(String tString)
    {
        // Works only after showTicker has created ticker.
        ticker.setString(tString);
    }
    
   // 0 - error, 1 - info, 2 - warning; other types show nothing
   public static void message(String msg, int type)
    {
        switch(type){
            case 1:
                DisplayHelper.setScreen(new CloseableMessage("Инфо",msg));
            break;

            case 2:
                DisplayHelper.setScreen(new CloseableMessage("Внимание",msg));
            break;

            case 0:
                DisplayHelper.setScreen(new CloseableMessage("Ошибка",msg));
            break;

            default:
        }
    }
      
   //текущий адрес файла
   public String currentFileURL()
   {
       return "file://"+currentConnection.getPath()+currentConnection.getName()+filesList.getEntryText(filesList.getSelectedIndex());
   }
   //текущий адрес папки
   public String currentURL()
   {
       return "file://"+currentConnection.getPath()+currentConnection.getName();
   }

   public boolean onDrive()
   {
       if (("file://"+currentConnection.getPath()).equals(currentConnection.getURL())) return true;
       return false;
   }

    public static Main getMain()
   {
   return main;
   }
    
    public void startApp() {}

    /**
     * Ends the MIDlet itself. The exit command calls notifyDestroyed again right after this.
     */
    public void destroyApp(boolean unconditional) 
   {
    notifyDestroyed();
   }
        
    public void pauseApp() {}
          
       /**
        * Creating a new canvas drops any marks, ticker and paste or remove command from the old
        * one. That is why the copy and cut handlers add paste or remove only after calling this.
        */
       private void initFilesList()
    {
       filesList = new SelectionCanvas(System.getProperty("microedition.platform"),closeImg);
       filesList.addCommand(exit);
       filesList.addCommand(back);
       filesList.addCommand(openWith);
       filesList.addCommand(cut);
       filesList.addCommand(copy);
       filesList.addCommand(send);
       filesList.addCommand(rename);
       filesList.addCommand(backgroundImage);
       filesList.addCommand(delete);
       filesList.addCommand(createFile); 
       filesList.addCommand(createDir);
       filesList.addCommand(pereference);
       filesList.addCommand(mytelephone);
       filesList.addCommand(epath);
       filesList.addCommand(refresh);
       filesList.addCommand(recut);
       filesList.listener = this;
       // owner and listener both point back here, so selections and commands from this list reach
       // commandAction.
       filesList.owner = this;       
    }
      
    /**
     * Several top-level if blocks are not chained. A command can pass more than one test, so exit
     * still falls through the remaining checks after calling destroyApp.
     */
    public void commandAction(Command c, Displayable d) 
    {
        if(c == exit)
        {   
          this.destroyApp(false);
          notifyDestroyed();
        }
        //Обработка листа для проигрывания/открытия файла
        if(d == openWithList && c == SelectionCanvas.selectCommand)
        {
            switch(openWithList.getSelectedIndex())
            {
                case 0:                  
                    textViewer = new FileEditor(currentFileURL());
                    break;
                case 1:                   
                    if(musicPlayer == null)
                    {
                        musicPlayer = new MusicPlayer();
                            musicPlayer.init();
                    }
                    musicPlayer.play(currentFileURL());
                    break;
                case 2:                    
                      new ZipExtractor(currentFileURL());
                      break;
                default:
            }
        }
        //Обработка клика на список(корневые каталоги)
        if(c == SelectionCanvas.selectCommand && d == rootList)
        {
            if(rootList.getEntryText(rootList.getSelectedIndex()).equals("О программе"))
            {
                new HelpScreen(this).showHelp("/help/about.txt");
            }
            else if(rootList.getEntryText(rootList.getSelectedIndex()).equals(MANAGEMENT_PANEL))
            {               
                DisplayHelper.setScreen(new SettingsScreen().buildMenu());
            }
            else
            {
            currentFolder = "/"+rootList.getEntryText(rootList.getSelectedIndex());
            displayFolder(currentFolder);
            }
        }
         //Обработка клика на список(файлы)
        if(c == SelectionCanvas.selectCommand && d == filesList)
        {            
            // Row 0 is the ".." entry. An empty name means the connection is at a drive root.
            // Otherwise getPath alone is the parent, so "/E:/music/" goes back to "/E:/".
            if(filesList.getSelectedIndex() == 0)
            {
               if(currentConnection.getName().equals("")) //возврат к корню
               {
                    displayRoots();
               }
               else{
               displayFolder(currentConnection.getPath());  //дисплей папки
               }
            }
            else 
            {
                this.openFile(filesList.getEntryText(filesList.getSelectedIndex()));
            }              
        }        
        else
            //кнопка "назад"
            if(c == back && d == filesList) 
            {
               String pathStr = "file://"+currentConnection.getPath();
               if(pathStr.equals(currentConnection.getURL())) //возврат к корню
               {
                  displayRoots();
               }
               else{
                displayFolder(currentConnection.getPath());  //дисплей папки
               }
            }
            else if(c == back) DisplayHelper.setScreen(DisplayHelper.getSavedDisplayable());
            else if(c == backToList) DisplayHelper.setScreen(DisplayHelper.getFilesList());
            //Обработка окна с адресом пути
            if(c == enter)
            {
            // The typed text must be a path without the scheme, for example "/E:/music/". A bad
            // path reaches displayFolder's error message.
            displayFolder(pathBox.getString());
            }
            
            else if(d == filesList)
            {
                if(c == rename)                
                    fileOperations.performAction(currentFileURL(),"rename");
                else if(c == createDir)
                    fileOperations.performAction(currentURL(),"createDir");    
                else if(c == copy)
                {
                    
                    // With several rows marked, the names are collected and listCopied routes the
                    // later paste to FileCopyTask. A single item goes through fileOperations instead.
                    if(filesList.getSelectedCount()>1)
                    {
                        clipboard = new Stack();
                       // The source folder is recorded before initFilesList rebuilds the list, so
                       // the paste can be made from another folder.
                       sourceUrl = currentURL(); 
                       System.out.println("Всего элементов: "+itemCount);
                       for(int i=0;i<filesList.getEntryCount();i++)
                       {
                           System.out.println("Проверка элемента: "+i);
                           if(filesList.isSelected(i))
                           {
                              clipboard.push(filesList.getEntryText(i));
                              System.out.println("Выделен элемент: "+filesList.getEntryText(i));
                           }
                       }
                       listCopied = true;
                       initFilesList();
                       displayFolder(currentConnection.getPath()+currentConnection.getName());
                    }
                    else
                    {
                        System.out.println("file:///"+currentConnection.getPath()+currentConnection.getName());
                     listCopied = false;
                     fileOperations.performAction(currentFileURL(),"copy");
                    }
                  // Added after the list was rebuilt, so the new canvas carries the paste command.
                  filesList.addCommand(paste);
                }                    
                else if(c == cut)
                { 
                    // Cut uses the same collection as copy, but sets listCut so the later paste
                    // runs the list move.
                    if(filesList.getSelectedCount()>1)
                    {
                        clipboard = new Stack();
                       for(int i=0;i<filesList.getEntryCount();i++)
                       {
                            sourceUrl = currentURL();
                           if(filesList.isSelected(i))
                           {
                              clipboard.push(filesList.getEntryText(i));
                           }
                       }
                       listCut = true;
                       initFilesList();
                       displayFolder(currentConnection.getPath()+currentConnection.getName());
                    }
                    else
                    {
                     listCut = false;
                     // A single cut records its item through the same "copy" action as a copy. The
                     // "remove" action run by the paste command then completes it.
                     fileOperations.performAction(currentFileURL(),"copy");
                    }
                  // remove is the paste command for a cut. It carries the same label as paste but
                  // is handled separately below.
                  filesList.addCommand(remove);
                } 
                else if(c == paste)
                {
                   // listCopied picks the list copy, which uses the clipboard names and the folder
                   // they came from. Otherwise fileOperations finishes a single-item copy.
                   if(listCopied)
                   new FileCopyTask(this).startCopyList(clipboard,sourceUrl,currentURL());
                   else
                    fileOperations.performAction(currentURL(),"paste");
                  // Removed after either paste path starts, so a second paste needs a new copy.
                  filesList.removeCommand(paste);
                }
                else if(c == remove)
                {
                   // listCut picks the list move. Otherwise fileOperations finishes a single-item cut.
                   if(listCut) 
                   new FileCopyTask(this).startMoveList(clipboard,sourceUrl,currentURL());
                   else
                    fileOperations.performAction(currentURL(),"remove");
                  filesList.removeCommand(remove);
                }
                else if(c == createFile)
                {
                    fileOperations.performAction(currentURL(),"createFile");
                }
                else if(c == pereference)
                {
                    fileOperations.performAction(currentFileURL(),"pereference");
                }
                else if(c==send)
                {
                    fileOperations.performAction(currentFileURL(),"send");
                }
                else if(c == sending)
                {
                    // no action for this command
                }
                else if(c == delete){
                   if(filesList.getSelectedCount()>1)
                   {
                       int count = 0;
                       clipboard = new Stack();
                       // The target folder is read before the list is rebuilt. count always
                       // equals the number of names pushed onto the clipboard.
                       final String folder = currentURL();
                      for(int i=0;i<filesList.getEntryCount();i++)
                       {
                          if(filesList.isSelected(i))
                          {
                              count++;
                              clipboard.push(filesList.getEntryText(i));
                          }
                       }
                   initFilesList();
                   // The stack object itself is passed on, so clearing the field afterwards does
                   // not empty what FileManager received.
                   fileOperations.startBatchDelete(clipboard,folder,count);
                   clipboard = null;
                   }
                   else
                    fileOperations.performAction(currentFileURL(),"delete");
                }
                else if(c == savethis)
                {
                    filesList.removeCommand(savethis);
                    fileCutter.pathField.setString(currentURL().substring(currentURL().indexOf("///") + 3));
                    DisplayHelper.setScreen(fileCutter.cutForm);
                }
                else if(c == recut)
                {
                    // A new cutter is made for each recut, so earlier form state is not kept.
                    fileCutter = new FileCutter(this);
                    fileCutter.showCutForm(currentFileURL());
                }
                else if(c == epath)
                {
                  // 1000 is the maximum length. The box opens with the current folder path.
                  pathBox = new TextBox(PATH, currentConnection.getPath()+currentConnection.getName(), 1000, TextField.ANY);
                  pathBox.addCommand(backToList);
                  pathBox.addCommand(enter);
                  pathBox.setCommandListener(this);
                  DisplayHelper.setScreen(pathBox);
                }
                else if(c == refresh)
                {
                  displayFolder(currentConnection.getPath()+currentConnection.getName());
                }
                else if(c == player)
                {
                    DisplayHelper.setScreen(musicPlayer.canvas);
                }
                else if(c == cancel)
                {
                   displayFolder(currentConnection.getPath()+currentConnection.getName());
                }
                else if(c == openWith)
                {
                    // Skips folders and the ".." row, whose URL ends in "...", so only real files
                    // reach the open-with list.
                    if(!currentFileURL().endsWith("/")&&!currentFileURL().endsWith(".."))
                    DisplayHelper.setScreen(getOpenWithList());
                }
            }
        // Checked outside the filesList chain, so this command returns to the drive list from any
        // screen that carries it.
        if(c==mytelephone)
        {
            displayRoots();
        }
        if(c==backgroundImage)
        {
           String wallpaper = "file:///C:/Settings/UserWP_1";
              try{               
                  for(int i=0;i<GRPHICFILE.length;i++)
                  {
                      FileConnection deleteFile;
                   deleteFile =(FileConnection) Connector.open(wallpaper+GRPHICFILE[i]);
                   if(deleteFile.exists())
                   deleteFile.delete();
                  } 
                   new FileCopyTask(this).copyFile(wallpaper+currentFileURL().substring(currentFileURL().lastIndexOf('.')), currentFileURL());
                   displayFolder(currentConnection.getPath()+currentConnection.getName());
              }catch(IOException eio){eio.printStackTrace();}
        }
    }

    /**
     * Shows whatever screen the given ScreenImage holds.
     */
    public void commandElementSelected(ScreenImage source)
    {      
        DisplayHelper.setScreen(source.screen);
    }
    
    /**
     * Builds a new list on each call, with icons in the same order as OPEN_WITH_LIST, so row 0 is
     * the text editor, row 1 the music player and row 2 the extractor.
     */
    public SelectionCanvas getOpenWithList()
    {
        Image[] icons = {filetxt,filesong,archiveIcon};
        openWithList = new SelectionCanvas(OPEN_WITH,OPEN_WITH_LIST,icons);
        openWithList.listener = this;
        // Selecting a row then fires SelectionCanvas.selectCommand with this list as the source, which
        // commandAction handles.
        openWithList.addSelectCommand();
        openWithList.addCommand(back);
        return openWithList;
    }
}
