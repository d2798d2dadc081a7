/*
 * Shows a full-screen list on a GameCanvas buffer: a title bar at the top, rows of labelled icons
 * with a scroll bar on the right, and a bottom bar that holds a menu label, image links and a
 * right-hand label. Keys and pointer events move a cursor, scroll, toggle multi-selection and open
 * a popup of the added commands. Actions go to listener or, for bottom links, to owner, so both
 * must be set before such input arrives. Every drawing method paints into the shared graphics, and
 * most end with flushGraphics. A tap acts from pointerPressed only while armed, which
 * pointerReleased sets for about two seconds.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SelectionCanvas extends GameCanvas {

    private String title;
    private Graphics graphics = getGraphics();
    private int screenHeight;
    private int screenWidth;
     private int scrollBarWidth;
    private int listX;
    private int listY;
    private int listEnd;
    /**
     * Y at which the next entry is drawn. drawListFrame rewinds it to listY, and each drawn entry
     * moves it down by rowHeight.
     */
    private int drawY;
    /**
     * Cursor row counted from the first visible row; the entry index is scrollOffset plus this.
     */
    private int selectedIndex;
    /**
     * Index of the entry shown in the top visible row.
     */
    private int scrollOffset;
    /**
     * Entry indices (Integer) of multi-selected entries; toggleSelection removes a present index
     * instead of adding it again.
     */
    private Vector selectedIndices;
    private Stack entries;
    private Stack commands;
    private Image titleImage;
    /**
     * Set from the first entry added and kept for all later ones, even after reset. It stays 0 on
     * an empty list, hence the Math.max(rowHeight, 1) guards.
     */
    private int rowHeight = 0;

 /**
  * Shared by every instance; sent to listener by the select key outside the popup and by a second
  * tap on the cursor row.
  */
 public static Command selectCommand= new Command( "\u0412\u044b\u0431\u0440\u0430\u0442\u044c",Command.OK,0);


    /**
     * True from a press on this list until its release, or until the tap opens or runs something;
     * drags and the release of a press it did not get, or of a tap that acted, do nothing.
     */
    public boolean pointerDown=false;
    private int pressX;
    private int pressY;
    /**
     * scrollOffset at the press, so a drag scrolls from where the list stood then rather than
     * adding up each event's delta.
     */
    private int pressOffset;

    public boolean multiSelect = true;

 private int titleHeight;
 private int bottomBarHeight;
 private Font defaultFont = Font.getDefaultFont();
 private  Font font=defaultFont;
     private String[] softKeyLabels={"\u041c\u0435\u043d\u044e","\u041d\u0430\u0437\u0430\u0434"};
     /**
      * Set for about 2000 ms after each release; while set, pointerPressed treats a press as the
      * second tap of a pair.
      */
     private boolean armed;
     /**
      * Counts releases, so a timer clears armed only when no later release has come.
      */
     private int releaseCount;

    /**
     * Linear search; index is an entry index, not a visible row.
     */
    public final boolean isSelected(int index)    {
            for(int i=0;i<selectedIndices.size();i++) {
                if(((Integer)selectedIndices.elementAt(i)).intValue()==(index)) {
                    return true;
                }
            }
            return false;
    }



    /**
     * entryIcons must hold at least as many elements as entryStrings, since the loop reads
     * entryIcons[i] for each string. reset() must run before the loop so the entries stack exists.
     * Each entry is drawn and flushed as it is added.
     */
    public SelectionCanvas(String title,String[]entryStrings,Image[]entryIcons){
        super(false);
        this.title=title;
        setFullScreenMode(true);
        graphics = getGraphics(); // full-screen mode may replace the buffer
        screenHeight = getHeight();
        screenWidth = getWidth();
        titleHeight = defaultFont.getHeight();
        bottomBarHeight=defaultFont.getHeight();
                scrollBarWidth=5;
        scrollOffset=0;
listX = 0;
        // The list starts just below the title bar.
        listY = titleHeight;
        // With a height of 320 and a font height of 16, this is 288. drawEntry draws a row only
        // while the row ends within that height below listY.
        listEnd = screenHeight - titleHeight-bottomBarHeight;
        drawY = listY;
        selectedIndex = 0;
        commands=new Stack();
        bottomItems=new Vector();
        drawBackground();
            reset();
        drawTitle();
         drawBottomBar();
       flushGraphics();
        for(int i=0;i<entryStrings.length;i++) {
            addEntry(entryStrings[i],entryIcons[i]);
        }
    }
    
    
    
    public SelectionCanvas(String title,Image titleImage){
        super(false);
        this.title=title;
        this.titleImage=titleImage;
        setFullScreenMode(true);
        graphics = getGraphics(); // full-screen mode may replace the buffer
        screenHeight = getHeight();
        screenWidth = getWidth();
        titleHeight = defaultFont.getHeight();
        bottomBarHeight=defaultFont.getHeight();
                scrollBarWidth=5;
        scrollOffset=0;
        listX = 0;
        listY = titleHeight;
        listEnd = screenHeight - titleHeight-bottomBarHeight;
        drawY = listY;
        selectedIndex = 0;
        commands=new Stack();
        bottomItems=new Vector();
        drawBackground();
        drawTitle();
         drawBottomBar();
        reset();
       flushGraphics();
      
     
    }

    /**
     * selectCommand has type OK, so addCommand puts it in the popup menu.
     */
    public final void addSelectCommand() {
        addCommand(selectCommand);
    }

    public final void setTitle(String title) {
        this.title = title;
        drawTitle();
        flushGraphics();
    }

    /**
     * Clears entries, cursor, scroll position and selections, and blanks the list area without
     * flushing; rowHeight keeps its value.
     */
    public final void reset() {
        entries = new Stack();
        drawListFrame();
      
        scrollOffset = 0;
        selectedIndex = 0;
        selectedIndices=new Vector();
    }

    private void drawBackground() {
        graphics.setColor(0xFCFFC4);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * titleImage is drawn right-aligned; pointerReleased treats a tap within its width and height
     * there as rightCommand.
     */
    private void drawTitle() {
        graphics.setColor(0xB4B4B4);
         graphics.fillRect(0, 0, screenWidth, titleHeight);
        graphics.setColor(0);
        graphics.drawString(title, 0, 0, Graphics.LEFT|Graphics.TOP);
        if(titleImage!=null) {
            graphics.drawImage(titleImage,screenWidth,0,Graphics.RIGHT|Graphics.TOP);
        }
    }

    /**
     * Rewinding drawY here makes the next drawEntry calls start again at the top row.
     */
    private void drawListFrame() {
        drawY = listY;
        graphics.setColor(0xFCFFC4);
        graphics.fillRect(listX, listY, screenWidth, screenHeight-titleHeight-bottomBarHeight);
         graphics.setColor(0xE4E4E4);
         graphics.fillRect(screenWidth-scrollBarWidth, titleHeight, scrollBarWidth, screenHeight-bottomBarHeight-titleHeight);

    }

    /**
     * Repaints the whole list, which covers any popup, so popupOpen is cleared. Highlights are
     * filled before the entries so labels stay readable on top of them, and drawEntry stops once
     * rows run past listEnd.
     */
    private void redrawList() {
        drawBottomBar();
        drawListFrame();
  popupOpen=false;
    //draw all highlights
        for(int i=0;i<selectedIndices.size();i++) {
            int pos;
            if((pos=(((Integer)selectedIndices.elementAt(i)).intValue()))>=scrollOffset&&(pos<getEntryCount())) {
                drawHighlight(pos-scrollOffset);
            }
        }
        //draw all entries
        for(int i=scrollOffset;i<entries.size();i++) {
            drawEntry((NamedImage)entries.elementAt(i));
        }
        //draw scroll bar thumb
        int thumbHeight;
        if(visibleRowCount()<getEntryCount()) {
            // The thumb grows from the top of the track as the view moves down. With a 288-pixel
            // list area, 40 entries and 18 visible rows at offset 0: 288 / 40 * 19 = 136.8, cast
            // to 136.
            thumbHeight=(int)((screenHeight-bottomBarHeight-titleHeight)/(double)getEntryCount()*(scrollOffset+visibleRowCount()+1));
        }
        else{
            thumbHeight=screenHeight-bottomBarHeight-titleHeight;
        }
         graphics.setColor(0xE4E4E4);
         graphics.fillRect(screenWidth-scrollBarWidth, titleHeight, scrollBarWidth, screenHeight-bottomBarHeight-titleHeight);
                 graphics.setColor(0xB4B4B4);
         graphics.fillRect(screenWidth-scrollBarWidth, titleHeight, scrollBarWidth, thumbHeight);
        flushGraphics(listX,0,screenWidth,screenHeight-bottomBarHeight-titleHeight);
    }
    
    /**
     * Keeps scrollOffset between 0 and max(0, entries - visible rows). With 25 entries and 18
     * visible, offset 5 plus 4 gives 9, clamped to 7; offset 2 minus 5 gives 0.
     */
    private void scrollBy(int sum) {
        if(scrollOffset+sum>0) {
            if(scrollOffset+sum>entries.size()-visibleRowCount()) {
                scrollOffset=Math.max(0,entries.size()-visibleRowCount());
            }
            else{
                scrollOffset+=sum;
            }
        }
        else{
            scrollOffset=0;
        }
     
    
    }

    /**
     * The label starts at an x equal to the icon's height, or at 0 with no icon.
     */
    private void drawEntry(NamedImage entry) {
        if(drawY + rowHeight <= listY + listEnd) {
            graphics.setColor(0);
                    if(entry.icon!=null) {
            graphics.drawImage(entry.icon,0,drawY,Graphics.LEFT|Graphics.TOP);
        }
            graphics.drawString(entry.label,(entry.icon!=null)?entry.icon.getHeight():0,drawY,Graphics.LEFT|Graphics.TOP);
            drawY += rowHeight;
        }
    }

    public final void addEntry(String string,Image icon) {
        NamedImage entry = new NamedImage( string,icon );
        entries.addElement(entry);
        
         // Only the first entry sets the row height: the taller of its icon and the default font.
         if(rowHeight==0) {
             if(icon!=null) {
               rowHeight=icon.getHeight()>defaultFont.getHeight()?icon.getHeight():defaultFont.getHeight();
             }
             else{
               rowHeight=defaultFont.getHeight();
             }
        }
         
   
        // Entries past the visible area are stored but not drawn until redrawList.
        if(drawY < listEnd) {
            drawEntry(entry);
            flushGraphics();
        }
    }

    /**
     * index is an entry index; an index outside the stack throws.
     */
    public final String getEntryText(int index) {
        return ((NamedImage) entries.elementAt(index)).label;
    }

    /**
     * With scrollOffset 3 and the cursor on visible row 2 this gives 5.
     */
    public final int getSelectedIndex() {
        return scrollOffset+selectedIndex;
    }

    /**
     * Maps a screen y to a visible row: with a 16-pixel title and 16-pixel rows, y = 50 gives (50
     * - 16) / 16 = 2.
     */
    private int indexAt(int y) {
        return (y - titleHeight) / Math.max(rowHeight, 1); // no rows yet in an empty list
    }
    
    /**
     * With a height of 320, 16-pixel bars and 16-pixel rows: 288 / 16 = 18.
     */
    private int visibleRowCount() {   
        return (screenHeight - titleHeight - bottomBarHeight) / Math.max(rowHeight, 1);
    }


    public final int getEntryCount() {
        return entries.size();
    }

  
    /**
     * Does nothing while multiSelect is false. The loop removes every matching element; only when
     * none matched is index added.
     */
    private void toggleSelection( int index ) {
      if(multiSelect) {
          boolean handled=false;
             for(int i=0;i<selectedIndices.size();i++) {
                 if(((Integer)selectedIndices.elementAt(i)).intValue()==index) {
                      selectedIndices.removeElementAt(i);
                      handled=true;
                 }
             }
             if(!handled) {
                selectedIndices.addElement(new Integer(index));
                System.out.println("Selected element:"+index);
             }
        
         }
    }

    /**
     * index is a visible row, counted from listY.
     */
    private void drawHighlight(int index ) {
        graphics.setColor(0x00B6FF);
        graphics.fillRoundRect(listX, listY + index * rowHeight, screenWidth-scrollBarWidth, rowHeight, 4, 4 );
    }

    /**
     * Redrawing the list first wipes the previous cursor outline before the new one is drawn.
     */
    private void drawCursor(int index ) {
        redrawList();
        graphics.setColor(0x00AA);
        graphics.drawRoundRect( listX, listY + index * rowHeight, screenWidth-scrollBarWidth, rowHeight, 4,4 );
        flushGraphics();
    }


    
    /**
     * Fires select only when the pressed row is already the cursor row. pointerReleased sets the
     * cursor on the first tap, and a press within the armed window on that row selects.
     * pointerDown is cleared first so the release of this press does nothing.
     */
    private void handleTap(int x,int y) {
          if(indexAt(y)==selectedIndex) {
              if(getSelectedIndex()< entries.size()) {
                  pointerDown=false;
                  listener.commandAction(selectCommand,this);
                 System.out.println("SELECT:"+selectedIndex);
            }
           
         }
     

    }

    /**
     * At the top visible row the list scrolls up by one instead; at the first entry nothing moves,
     * but the cursor is still redrawn.
     */
    private void moveUp() {

        if(selectedIndex-1> -1) {
            selectedIndex--;
        }
        else if(selectedIndex-1==-1&&scrollOffset!=0) {
            scrollBy(-1);
        }
    
   
        drawCursor(selectedIndex);
    }

    /**
     * The cursor moves within the visible rows while a next entry exists; at the last visible row
     * the list scrolls by one instead.
     */
    private void moveDown() {
        if(selectedIndex +1< visibleRowCount()&&scrollOffset+selectedIndex+1< entries.size()) {
              selectedIndex++;         
      
        }
        else if(selectedIndex+scrollOffset+1<entries.size()  ) {  
                scrollBy(1);             
        }
        drawCursor(selectedIndex);
    }



    //POPUP
    private boolean popupOpen=false;
     public  int popupX;
     public  int popupWidth;
     public  int popupY;
     public  int popupHeight;
     /**
      * Index of the first command shown in the popup; popupSelectedIndex is a row within the
      * popup.
      */
     private int popupScrollOffset;
     private int popupSelectedIndex;
     private int popupRowHeight;
     /**
      * BACK and EXIT commands, kept apart from the popup's commands stack by addCommand.
      */
     private Command leftCommand;
     private Command rightCommand;

    //SELECTION
  
    private int bottomSelectedIndex=0;
    public CommandListener listener;

/**
 * Closing repaints the list over the popup.
 */
private void togglePopup() {
        // A list whose commands are all soft keys has no menu to open.
        if( !popupOpen && !commands.empty() ) {
            openPopup();
        }
        else {
           redrawList();
            popupOpen=false;
        }
    }


/**
 * A press on the already highlighted popup row fires its command, then the list is redrawn, which
 * closes the popup.
 */
private void handlePopupTap(int x,int y) {
    if(popupRowAt(y)==popupSelectedIndex) {
        pointerDown=false;
        listener.commandAction((Command)commands.elementAt(popupSelectedIndex+popupScrollOffset),this);  
        System.out.println("SELECT:" + selectedIndex);
        redrawList();
    }
    

}
/**
 * popupRowHeight is 0 until openPopup runs, so this needs the popup to have been opened once.
 */
private int popupRowAt(int y) {
    return (y-popupY)/popupRowHeight;
}

private int visiblePopupRows() {
    return popupHeight/popupRowHeight;
}

/**
 * Keeps popupScrollOffset at or below commands.size() - visiblePopupRows() and at or above 0 when
 * the sum is not positive.
 */
private void scrollPopup(int sum) {
    if(popupScrollOffset+sum>0) {
        if(popupScrollOffset+sum>commands.size()-visiblePopupRows()) {
            popupScrollOffset=commands.size()-visiblePopupRows();
        }
        else{
            popupScrollOffset+=sum;
        }
    }
    else{
        popupScrollOffset=0;
    }

}

private int popupItemCount() {
   return  commands.size();
}

/**
 * Moves the highlight down within the visible popup rows, and scrolls once the last visible row is
 * reached while commands remain.
 */
private void popupDown() {

    if(popupSelectedIndex+1+popupScrollOffset<popupItemCount( )&&popupSelectedIndex+1<visiblePopupRows()) {
        popupSelectedIndex++;       
        highlightPopupRow(popupSelectedIndex);
    }
    else if(popupSelectedIndex+1+popupScrollOffset<popupItemCount()) {
      scrollPopup(1);
      highlightPopupRow(popupSelectedIndex);
    }
       
}

private void popupUp() {
    if(popupSelectedIndex-1> -1) {
        popupSelectedIndex--;
        highlightPopupRow(popupSelectedIndex);
    }
    else if(popupScrollOffset>0) {
        scrollPopup(-1);
    }
    highlightPopupRow(popupSelectedIndex);
     
}

/**
 * Redrawing the whole popup first removes the previous outline.
 */
private void highlightPopupRow(int index) {
    drawPopup();
    graphics.setColor(0x00AA);
    graphics.drawRect( popupX, popupY+index*popupRowHeight,popupWidth-1, popupRowHeight);
     flushGraphics();
}

  /**
   * The popup takes the left two thirds of the width and sits on the bottom bar, one row per
   * command. With a height of 320, 16-pixel bars and rows and 3 commands: popupY = 320 - 16 - 48 =
   * 256, height 48. With 20 commands, 320 exceeds 288, so popupY = 16, height 288, 18 rows
   * visible.
   */
  private void openPopup() {
       popupScrollOffset=0;
      popupSelectedIndex=0;
      popupRowHeight = font.getHeight();
      popupX = listX;
      popupWidth = (int)(screenWidth / 1.5 );

      popupY = (popupRowHeight* commands.size()) >(screenHeight - bottomBarHeight - titleHeight) ?
              titleHeight : screenHeight - bottomBarHeight - popupRowHeight*commands.size();
      popupHeight = screenHeight - popupY - bottomBarHeight;
        drawPopup();
        highlightPopupRow(0);

    }

  /**
   * Setting popupOpen here sends the up, down and select keys to the popup.
   */
  private void drawPopup() {
      int offsetY;
      int visibleRows=popupHeight/popupRowHeight;
          offsetY=popupY;     
        
            graphics.setColor( 0xB4B4B4 );
            graphics.fillRect( popupX, popupY, popupWidth, popupHeight );
            graphics.setColor( 0 );
            graphics.drawRect( popupX, popupY, popupWidth, popupHeight-1 );
            for(int i=popupScrollOffset;i<commands.size()&&i-popupScrollOffset<visibleRows;i++) {
                graphics.drawString(  ((Command)commands.elementAt(i)).getLabel(), popupX, offsetY,Graphics.LEFT|Graphics.TOP );
                offsetY += popupRowHeight;
            }
            flushGraphics(popupX, popupY, popupWidth, popupHeight );
            popupOpen=true;
  }

   /**
    * -7 opens the highlighted bottom link or else fires leftCommand; -6 toggles the popup; -1 and
    * -2 move up and down in the popup or list; -5 fires the popup command or selectCommand;
    * KEY_NUM0 toggles multi-selection of the cursor entry; -4 and -3 step through bottom links.
    */
   public final void keyPressed( int keyCode ) {
        switch( keyCode ) {
            case -7:
                //select from the bottom items
                if(bottomItems.size()>0) {
                  // Bottom links take priority over leftCommand.
                  selectBottomItem(bottomSelectedIndex);               
                }
                //call Command handler
                else if(leftCommand!=null) {
                   listener.commandAction(leftCommand,this);                 
                }
                break;
            case -6:
                togglePopup();
                break;
            case -1:
                if(!popupOpen) {
                    moveUp(); 
                } 
                else{
                    popupUp();
                }
                break;
            case -2:
                if(!popupOpen) {
                    moveDown(); 
                } 
                else{
                    popupDown();
                }
                break;
            case -5:
                if(popupOpen) {
                  listener.commandAction((Command)commands.elementAt(popupSelectedIndex+popupScrollOffset),this);
                 
                  System.out.println("SELECT:"+selectedIndex);
                  redrawList();
                } 
                else{
                   // Outside the popup, selectCommand is sent however many entries the list holds.
                   listener.commandAction(selectCommand, this);          
                  
                }
            
                break;
             case KEY_NUM0:
                toggleSelection(getSelectedIndex());
                redrawList();
                break;
             case -4:
                nextBottomItem();
                break;
             case -3:
                previousBottomItem();
                break;

        }
    }

    /**
     * The press point and offset are kept for pointerDragged and the exact-tap checks in
     * pointerReleased.
     */
    public final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;   
        pressOffset = scrollOffset;
        pointerDown = true;    
        new Thread(){
            {
                new Thread(this).start();
            }
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                
            }

        };
        // Within the armed window after a release, this press counts as a second tap at the press
        // point.
        if(armed) {
                if( !popupOpen ) {
            handleTap( pressX, pressY );
        }
       else
       {
                 handlePopupTap(pressX, pressY);
       }
        }

            
        // A press on the bottom bar only highlights the link under it; opening links happens on
        // release.
        if(y>screenHeight-bottomBarHeight) {
         handleBottomBarTap(x);
        }

    }

    /**
     * delta is measured from the press point, and the list keeps the offset it had then plus delta.
     * Pressing at 200 and dragging to 150 with 16-pixel rows scrolls down by 3.
     */
    public final void pointerDragged(int x,int y) {
        if(!pointerDown) {
            return;
        }
        // Resetting to pressOffset makes the scroll depend only on the distance from the press
        // point.
        if( !popupOpen&&y > titleHeight && y < screenHeight - bottomBarHeight &&pressY!=y) {
            int delta=(pressY-y)/Math.max(rowHeight, 1);
            scrollOffset=pressOffset;
            scrollBy(delta);
            redrawList();
        }
         // In the popup, delta is added to the current popupScrollOffset on each event, followed
         // by a 50 ms pause.
         if( popupOpen&&y >popupY && y <  screenHeight - bottomBarHeight &&pressY!=y&&x<(popupX+popupWidth)&&x>popupX) {
            int delta=(pressY-y)/popupRowHeight;
            scrollPopup(delta);
            drawPopup();
            try {Thread.sleep(50);} catch (Exception e) {}
        }
         // Dragging into the lower-right area where the back label is drawn fires leftCommand once.
         if(bottomItems.size() == 0 && leftCommand!=null) {
             if( x >=  getWidth() - defaultFont.stringWidth(softKeyLabels[1]) && y >= getHeight() -  defaultFont.getHeight()) {
                     pointerDown=false;
                     listener.commandAction(leftCommand,this);
             }
         }
    }

    /**
     * Only an exact tap, released where it was pressed, acts. Checks run in order: the title
     * image, then the bottom bar, then a list row, then a popup row; any release then arms the
     * second-tap window.
     */
    public final void pointerReleased(int x, int y) {
            if(!pointerDown) {
                return;
            }
            pointerDown = false;
            
            if(pressX == x && pressY == y&&titleImage!=null&&y<=titleImage.getHeight() &&x>=screenWidth-titleImage.getWidth() ) {
                listener.commandAction(rightCommand,this);
            }
            else if(pressX == x && pressY == y && y > screenHeight - bottomBarHeight )  {
                // font is the default font, the same one drawBottomBar uses to size the menu
                // label.
                if(x<=font.stringWidth(softKeyLabels[0])) {
                togglePopup();
                }
                else if(bottomItems.size()==0&&leftCommand!=null&&x>=screenWidth-font.stringWidth(softKeyLabels[1])) {
                    listener.commandAction(leftCommand,this);
                }
                else{
                 // Taps on the bar between the two labels go to the links.
                 handleBottomItemTap(x);
                }
             }
            else if(!popupOpen&&pressX == x && pressY == y ) {
                // A row that holds no entry leaves the cursor where it was.
                if( y > titleHeight && y < screenHeight - bottomBarHeight&&x<screenWidth-scrollBarWidth&&indexAt(y)+scrollOffset<entries.size() ) {
                    // The tapped row becomes the cursor and its entry's selection flips.
                    selectedIndex= indexAt( y );
                    toggleSelection(getSelectedIndex());
                    redrawList();
                }
            }
          else if(pressX == x && pressY == y&&y<screenHeight-bottomBarHeight &&
                  x>=popupX&&y>=popupY&&x<=popupX+popupWidth) {
               // popupRowAt counts from popupY, so this is a visible popup row; it is outlined
               // only if a command sits there.
               popupSelectedIndex=popupRowAt(y);
               if(popupScrollOffset+popupSelectedIndex<commands.size()) {
                  highlightPopupRow(popupSelectedIndex);
               }
            
          }
           
           // taps are handled in pointerPressed for two seconds after the latest release
           final int release=++releaseCount;
           new Thread(){
            {                             
                // This anonymous Thread is never started itself. Its initializer starts a second
                // Thread that wraps it, so run() executes there. armed becomes true at once,
                // during construction, and goes false about 2000 ms later unless a later release
                // has armed it again.
                new Thread(this).start();
                armed=true;
            }
            public void run() {
                try {
                    Thread.sleep(2000);                   
                } catch (Exception e) {
                }
                if(release==releaseCount) {
                    armed=false;
                }
            }
             };
           
    }

    /**
     * Overrides Displayable's method without calling it, so the listener is only called directly
     * by this class.
     */
    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Overrides Displayable's method without calling it. A BACK command replaces leftCommand and
     * an EXIT command replaces rightCommand; any other type joins the popup in the order added, so
     * adding one twice lists it twice.
     */
    public final void addCommand(Command cmd) {
       if(cmd.getCommandType()==Command.BACK) {
           leftCommand=cmd;
       }
       else if(cmd.getCommandType()==Command.EXIT) {
           rightCommand=cmd;
       }
       else{
           commands.addElement(cmd);
       }
       drawBottomBar();
            flushGraphics();
    
    }

    /**
     * Only removes from the popup list; leftCommand and rightCommand stay.
     */
    public final void removeCommand(Command cmd ) {
        commands.removeElement(cmd);
        drawBottomBar();
        flushGraphics();
    }






//BOTTOM



   private Vector bottomItems;

   /**
    * Removing first keeps each link listed at most once and moves a re-added link to the end.
    */
   public final void addBottomItem(ScreenImage link) {
       removeBottomItem(link);
       bottomItems.addElement(link);
            drawBottomBar();
            flushGraphics();
   }

   public final void removeBottomItem(ScreenImage link) {
       bottomItems.removeElement(link);
       // Clamps into 0..size-1; with no links left, max(0, min(i, -1)) gives 0.
       bottomSelectedIndex=Math.max(0,Math.min(bottomSelectedIndex,bottomItems.size()-1));
            drawBottomBar();
            flushGraphics();

   }
   public  Main owner;

   /**
    * Links are taken to be as wide as the first one. With a 40-pixel menu label and 24-pixel
    * links, x = 90 gives (90 - 40) / 24 = 2.
    */
   private void handleBottomBarTap(int x)
   {
      int leftMargin=font.stringWidth(softKeyLabels[0]);
      if(bottomItems.size()>0&&x>=leftMargin) {
         Image image=((ScreenImage)bottomItems.elementAt(0)).image;
         int selected=(x-leftMargin)/(image).getWidth();
         // a tap on the bar where no link is drawn does nothing
         if(selected<bottomItems.size()) {
            drawBottomSelection(selected);
         }
      }
  
    
   }

   /**
    * Walks the links left to right from the end of the menu label and hands owner each link whose
    * span holds x.
    */
   private void handleBottomItemTap(int x)
   { 
       int offset=font.stringWidth(softKeyLabels[0]);
    for(int i=0;i<bottomItems.size();i++) {
        Image image=((ScreenImage)bottomItems.elementAt(i)).image;

       if(x>=offset && x<=offset+image.getWidth()) {
           owner.commandElementSelected(((ScreenImage)bottomItems.elementAt(i)));
       }
       offset+=image.getWidth();
    }

   }

  private void selectBottomItem(int selected) {
    owner.commandElementSelected(((ScreenImage)bottomItems.elementAt(selected)));
  }

/**
 * Repaints the bar first so the old highlight goes, then draws the chosen link on the list's
 * background colour, flushing only the bar.
 */
private void drawBottomSelection(int selected) {
   
    drawBottomBar();
  
   Image image=((ScreenImage)bottomItems.elementAt(selected)).image;
   int offset=font.stringWidth(softKeyLabels[0])+selected*image.getWidth();

   graphics.setColor( 0xFCFFC4 );
            graphics.fillRoundRect(offset,screenHeight-bottomBarHeight+1,image.getWidth(),bottomBarHeight-1,3,3);             
           graphics.drawImage(image,offset,screenHeight,Graphics.LEFT|Graphics.BOTTOM);
             graphics.setColor( 0xCCCCCC );
            graphics.drawRoundRect(offset,screenHeight-bottomBarHeight+1,image.getWidth(),bottomBarHeight-1,3,3);  
           flushGraphics(0,screenHeight-bottomBarHeight+1, screenWidth,bottomBarHeight-1);



}

   /**
    * Stops at the last link rather than wrapping.
    */
   private void nextBottomItem() {
        if(bottomItems.size()>0&&bottomSelectedIndex+1<bottomItems.size()) {
            bottomSelectedIndex++;
           }
        if(bottomItems.size()>0) drawBottomSelection(bottomSelectedIndex);
   }


   /**
    * Stops at the first link rather than wrapping.
    */
   private void previousBottomItem() {
        if(bottomItems.size()>0&&bottomSelectedIndex-1>-1) {
            bottomSelectedIndex--;
           }
        if(bottomItems.size()>0) drawBottomSelection(bottomSelectedIndex);
   }

    public  final int getSelectedCount() {
        return selectedIndices.size();
    }

    /**
     * Once links exist, the bar takes the first link's image height.
     */
    private void drawBottomBar() {

        if(bottomItems.size()>0) {          
            bottomBarHeight=((ScreenImage)bottomItems.elementAt(0)).image.getHeight();
        }

            graphics.setColor(0xB4B4B4);
            graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
          
           if(commands!=null&&commands.size()>0) { //if this has context actions
               graphics.fillRoundRect(0, screenHeight-bottomBarHeight+1,font.stringWidth(softKeyLabels[0]), bottomBarHeight-1,3,3 );                
               graphics.setColor(0);
               graphics.drawString(softKeyLabels[0], 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
                 graphics.setColor( 0xCCCCCC );
               graphics.drawRoundRect(0, screenHeight-bottomBarHeight+1,font.stringWidth(softKeyLabels[0]), bottomBarHeight-1,3,3 );
           }

           int offset=font.stringWidth(softKeyLabels[0]);
        for(int i=0;i<bottomItems.size();i++) {
            Image image=((ScreenImage)bottomItems.elementAt(i)).image;

             graphics.setColor(0x999999);
            graphics.fillRoundRect(offset,screenHeight-bottomBarHeight+1,image.getWidth(),bottomBarHeight-1,3,3);
              graphics.drawImage(image,offset,screenHeight,Graphics.LEFT|Graphics.BOTTOM);
               graphics.setColor( 0xCCCCCC );
            graphics.drawRoundRect(offset,screenHeight-bottomBarHeight+1,image.getWidth(),bottomBarHeight-1,3,3);
          offset+=image.getWidth();
           }

              graphics.setColor(0);
         
           // The right-hand label is drawn only when there are no links and a leftCommand exists,
           // the same case in which taps and drags there fire leftCommand.
           if(bottomItems.size()==0&& leftCommand!=null) {
           graphics.drawString(softKeyLabels[1],  getWidth(), getHeight()-bottomBarHeight, Graphics.RIGHT|Graphics.TOP);
           }
         
    }

}
