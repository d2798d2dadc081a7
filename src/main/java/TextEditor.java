import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen text editor canvas with multi-tap keypad input, a symbol table,
 * stylus selection and a pop-up command menu.
 */
public final class TextEditor extends Canvas implements Runnable {
  /**
   * Multi-tap cycle for each keypad key, in press order. The array index is the repeat count.
   */
  public static final char[] punctChars = new char[]{'.', ',', '+', '-', '*', '/', '(', ')', ';', '1'};
  public static final char[] abcChars = new char[]{'a', 'b', 'c', '2'};
  public static final char[] defChars = new char[]{'d', 'e', 'f', '3'};
  public static final char[] ghiChars = new char[]{'g', 'h', 'i', '4'};
  public static final char[] jklChars = new char[]{'j', 'k', 'l', '5'};
  public static final char[] mnoChars = new char[]{'m', 'n', 'o', '6'};
  public static final char[] pqrsChars = new char[]{'p', 'q', 'r', 's', '7'};
  public static final char[] tuvChars = new char[]{'t', 'u', 'v', '8'};
  public static final char[] wxyzChars = new char[]{'w', 'x', 'y', 'z', '9'};
  public static final char[] spaceZeroChars = new char[] {' ', '0' };
  /**
   * Grid order of the symbol table. The index is charIndex.
   */
  public static final char[] symbolChars = new char[] {
    ';','(', ')', '{', '}', '[', ']', '!', '-', '_', '+', '=', '|', '\\', '/', '"', '\'',
    '@', '#', '$', '%', '^', '&', '*', ':', '<', '>', '?', '.', ','};

  public Settings settings; //the settings object to easily retrieve text editor settings
  
  /**
   * 1 is the start-up screen, 2 is editing, 3 is symbol selection and 4 is the open menu.
   */
  public int mode; // current mode
  public long startTime; // time the editor was started (used to detect mode 1 expiration)
  
  public Vector lines; // text lines, without line feed characters

  
  public int lineIndex;   // index of line currently being edited
  /**
   * Working copy of lines[lineIndex]. Every edit changes it and then stores it back into lines,
   * and every line change reloads it.
   */
  public StringBuffer lineBuffer = new StringBuffer(); // current buffered line string
  public int lastKey = Integer.MIN_VALUE; // code of last key pressed
  public int repeatCount = 0; // repeat counter of same key presses 

  
  public Font textFont = null;       // text area font
  public Font smallFont = null;      // font for gutter and lines
  public Font titleFont = null;      // font for the title and mode text
  
  public int textRight= 0;// right edge of text entry area
  public int textAreaHeight = 0;// size of the text entry area

  public int textTop = 10;// y coordinate of the top of the text entry area
  public int textOffsetX = 10;// x offset of the text entry area
  
  public int titleBarHeight;// y size of the title bar including separator line
  
  /**
   * 1 is abc, 2 is ABC, 3 is 123 and 4 is Abc. Only these four values are accepted by
   * setInputMode.
   */
  public int inputMode = 1;// current text input mode (note: mode != inputMode) 
  public String modeLabel = "abc";

  public String title = "";
  
  /**
   * -1 means * is not currently held.
   */
  public long pendingStarTime; // time at which * is pressed if any (denotes long-press *)
  
  // symbol selection variables
  public int charIndex;     // index of current character in symbolChars array
  public Image charMapImage;// character map used to display and select symbol characters
  public int charsPerRow;   // number of character cells in one row of the character map
  public int charCellWidth;   // x size of a character cell in the character map
  public int charCellHeight;  // y size of a character cell in the character map
  
  public long lastEditTime = 0; // time of last edit
  public long autoCaseDelay = 700; // time after the last key press at which the character is committed (and Abc falls back to abc)

  public int cursorCol = 0;    // cursor position in the current line
  public int cursorX = 0;      // pixel location of cursor's x coordinate
  

  public boolean cursorVisible = true; // whether the blinking cursor is visible
  public long blinkInterval = 500;  // time between cursor blinks
  public long blinkTime = 0;       // time at which the cursor state last changed
  public boolean startNewChar = true;// true if the following keypress should start a new character
                                     //  false if the next press should replace the current character

  public int gutterWidth;    // width of the gutter (line numbers)
  

  public int visibleLines;   // number of total lines which fit on the screen

  public int selStartLine;   // line on which the current selection begins
  public int selStartX;      // x coordinate of the beginning of the current selection
  public int selStartCol;    // start column of the current selection

  public int selEndLine;     // line on which the current selection ends
  public int selEndCol;      // end column of the current selection
  public int selEndX;        // x coordinate of the end of the current selection

  public boolean selecting;  // whether currently in the middle of highlighting a selection

  /**
   * Scrolling keeps lineIndex within topLine .. topLine + visibleLines - 1 when moving by line or
   * breaking lines.
   */
  public int topLine;    // number of the line at the top of the text box
  public boolean draggingScrollbar;
  public int dragY;
  
  public boolean showLineNumbers;
  public Display display;
  public Vector commands;
  public CommandListener commandListener;
  
  public int menuIndex;
  public int menuX, menuY, menuWidth, menuHeight;

  public int bottomBarHeight;
  public int lfLabelX;
  
  public TextEditor(Display display, String title) {
    this.display = display;
    setTitle(title);

    settings = new Settings();
    textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    lineIndex = 0;
    topLine = 0;

    lines = new Vector();
    lines.addElement("");
    commands = new Vector();

    // Without saved settings, the settings screen is shown first and computeLayout is not run
    // here.
    if (!Settings.exists()) {
      settings.show(display, this);
    }else{
      settings.load();
      computeLayout();
      display.setCurrent(this);
    }
    
    new Thread(this).start();
  }
  public final void setTitle(String title) {
    this.title = title;
  }
  public final String getTitle() {
    return this.title;
  }
  public final void showNotify() {
    this.settings.onShow();
  }
  public final void setCommandListener(CommandListener commandListener) {
    this.commandListener = commandListener;
  }
  public final void addCommand(Command command) {
    // Adding a command that is already present is ignored, so each command appears once in the
    // menu.
    if (commands.contains(command)) {
      return; //already has this command, no need to add
    }
    commands.addElement(command);
    if  (menuWidth - 4 < smallFont.stringWidth(command.getLabel())) {
      menuWidth = 4 + smallFont.stringWidth(command.getLabel());
      menuX = getWidth() - menuWidth;
    }
    // The menu is sized to the widest label + 4, fixed to the right edge, and placed just above
    // the bottom bar. For example, 3 commands with a 12 px font give 4 + 3 * 13 = 43 px.
    // computeLayout repeats this sizing for every command once bottomBarHeight is known.
    menuHeight = 4 + commands.size() * (smallFont.getHeight() + 1);
    menuY = getHeight() - bottomBarHeight - menuHeight;
  }
  private void setMenuVisible(boolean visible) {
    if (visible) {
      mode = 4;
    }else{
      mode = 2;
    }
    // Closing the menu always returns to edit mode, and the highlight always restarts at the first
    // item.
    menuIndex = 0;
  }
  public final void computeLayout() {
    draggingScrollbar = false;
    showLineNumbers = settings.showLineNumbers;
    setFullScreenMode(settings.fullScreen);

    gutterWidth = 1+smallFont.stringWidth("000")+1; // room for three digits

    titleBarHeight = 1 + titleFont.getHeight() + 2;
    textTop = titleBarHeight + 1;
    textAreaHeight = getHeight() - textTop; // y size of the text entry area
    textOffsetX = showLineNumbers ? gutterWidth + 1 : 1;
    textRight = getWidth() - textOffsetX;
    bottomBarHeight = smallFont.getHeight() + 2;
    // Each text row is font height + 1 px, above the bottom bar. Any leftover partial row is not
    // counted.
    visibleLines = (textAreaHeight - bottomBarHeight) / (1+textFont.getHeight());
    menuX = getWidth();
    menuY = getHeight();
    menuWidth = 0;
    menuHeight = 0;
    menuIndex = 0;

    for (Enumeration e = commands.elements(); e.hasMoreElements(); ) {
      Command command;
      command = (Command) e.nextElement();
      if  (menuWidth - 4 < smallFont.stringWidth(command.getLabel())) {
        menuWidth = 4 + smallFont.stringWidth(command.getLabel());
        menuX = getWidth() - menuWidth;
      }
      menuHeight = 4 + commands.size() * (smallFont.getHeight() + 1);
      menuY = getHeight() - bottomBarHeight - menuHeight;
    }
    lfLabelX = (getWidth() - smallFont.stringWidth("LF")) / 2;

    // Every layout pass restarts the 1.5 s start-up screen, and tick() later moves on to edit
    // mode.
    mode = 1;
    startTime = System.currentTimeMillis();

    // symbol table init
    pendingStarTime = -1;
    charIndex = 0;
    // The symbol map is prerendered once per layout. Its 20 px margin matches the (10, 10)
    // position used in paint.
    charMapImage = Image.createImage(getWidth() - 20, getHeight() - 20);
    Graphics g = charMapImage.getGraphics();
    g.setFont(textFont);
    // determine the size of each character
    charCellWidth = textFont.charWidth(symbolChars[0]);
    for (int i = 1; i < symbolChars.length; i++) {
      if (textFont.charWidth(symbolChars[i]) > charCellWidth)
        charCellWidth = textFont.charWidth(symbolChars[i]);
    }
    // Every cell takes the width of the widest symbol plus padding, so the grid columns stay
    // uniform.
    charCellWidth += 4; // add some padding
    charCellHeight = textFont.getHeight() + 1;

    // Symbol i sits in row i / charsPerRow and column i % charsPerRow. Arrow keys in symbol mode
    // rely on this, with UP and DOWN moving by charsPerRow.
    charsPerRow = charMapImage.getWidth() / charCellWidth;

    // paint a bright background
    g.setColor(220, 220, 255);
    g.fillRect(0, 0, charMapImage.getWidth(), charMapImage.getHeight());

    // draw characters
    g.setColor(0x000000);
    for (int i = 0; i < symbolChars.length; i++) {
      int vOffset = i / charsPerRow * charCellHeight;
      int hOffset = i - i/charsPerRow * charsPerRow;
      hOffset *= charCellWidth;
      // horizontal offset within the cell
      hOffset += charCellWidth/2 - textFont.charWidth(symbolChars[i]);
      g.drawChar(symbolChars[i], 1 + hOffset, 1 + vOffset, Graphics.LEFT|Graphics.TOP);
    }

  }
  private void setInputMode(int newMode) {
    if (newMode == 1) {
      inputMode = newMode;
      modeLabel = "abc";
    } else if (newMode == 2) {
      inputMode = newMode;
      modeLabel = "ABC";
    } else if (newMode == 4) {
      inputMode = newMode;
      modeLabel = "Abc";
    } else if (newMode == 3) {
      inputMode = newMode;
      modeLabel = "123";
    }
  }
  // replaces the text, moving the cursor and the view to the top
  public final void setText(String text) {
    lines.removeAllElements(); //   clear all of the lines

    lineIndex = 0;   //   scroll back to top
    topLine = 0;

    cursorCol = 0; //   move cursor to the start of text
    selStartLine = 0;
    selStartX = 0;
    selStartCol = 0;
    selEndLine = 0;
    selEndCol = 0;
    selEndX = 0;
    selecting = false;

    String line = "";

    //   split input text into lines
    for (int i = 0; i < text.length(); i++) {
      // Each line feed closes a line, and the final character closes the last one. For example,
      // "ab\ncd" gives ["ab", "cd"].
      if (text.charAt(i) == '\n') {
        lines.addElement(line);
        line = "";
      } else if (i == text.length() - 1) {
        line += text.charAt(i);
        lines.addElement(line);
      } else {
        line += text.charAt(i);
      }
    }

    // Empty text, or text ending in a line feed, ends with one empty line. The code relies on lines
    // never being empty: elementAt(0) below and every lineIndex lookup depend on it.
    if (text.length() == 0 || text.charAt(text.length() - 1) == '\n') {
      lines.addElement("");
    }

    lineBuffer.delete(0, lineBuffer.length());
    lineBuffer.append((String) lines.elementAt(0));
  }

  // output each line to the output string buffer with line breaks in-between
  public final String getText() {
    // Lines are joined with "\n" between them, with no line feed at the end.
    StringBuffer output = new StringBuffer();
    for (Enumeration e = lines.elements(); e.hasMoreElements(); ) {
      output.append((String) e.nextElement());
      if (e.hasMoreElements()) {
        output.append("\n");
      }
    }
    return output.toString();
  }

  /**
   * In 123 mode each key gives only its digit. Otherwise it gives that key's multi-tap cycle. Keys
   * other than 0-9 return null, and pressKey ignores them.
   */
  private static char[] getKeyChars(int code, boolean isNumeric) {
    if (isNumeric) {
      switch (code) {
        case Canvas.KEY_NUM0:
          return new char[] { '0' };
        case Canvas.KEY_NUM1:
          return new char[] { '1' };
        case Canvas.KEY_NUM2:
          return new char[] { '2' };
        case Canvas.KEY_NUM3:
          return new char[] { '3' };
        case Canvas.KEY_NUM4:
          return new char[] { '4' };
        case Canvas.KEY_NUM5:
          return new char[] { '5' };
        case Canvas.KEY_NUM6:
          return new char[] { '6' };
        case Canvas.KEY_NUM7:
          return new char[] { '7' };
        case Canvas.KEY_NUM8:
          return new char[] { '8' };
        case Canvas.KEY_NUM9:
          return new char[] { '9' };
      }
    } else {
      switch (code) {
        case Canvas.KEY_NUM0:
          return spaceZeroChars;
        case Canvas.KEY_NUM1:
          return punctChars;
        case Canvas.KEY_NUM2:
          return abcChars;
        case Canvas.KEY_NUM3:
          return defChars;
        case Canvas.KEY_NUM4:
          return ghiChars;
        case Canvas.KEY_NUM5:
          return jklChars;
        case Canvas.KEY_NUM6:
          return mnoChars;
        case Canvas.KEY_NUM7:
          return pqrsChars;
        case Canvas.KEY_NUM8:
          return tuvChars;
        case Canvas.KEY_NUM9:
          return wxyzChars;
      }
    }

    return null;
  }

  private static boolean isBackspace(int code) {
    if (code == -8) {
      return true;
    } else {
      return false;
    }
  }

  private void backspace() {
    // The next digit starts a new character instead of cycling the deleted one.
    startNewChar = true;
    // A non-empty selection is deleted as a whole. The start and end are first swapped so the
    // start precedes the end, whichever direction it was made in.
    if (selStartLine != selEndLine || selStartCol != selEndCol) {
      if (selStartLine > selEndLine) {
        int temp = selStartLine;
        selStartLine = selEndLine;
        selEndLine = temp;
        temp = selStartCol;
        selStartCol = selEndCol;
        selEndCol = temp;
      } else if (selStartLine == selEndLine && selStartCol > selEndCol) {
        int temp = selStartCol;
        selStartCol = selEndCol;
        selEndCol = temp;
      }

      cursorCol = selStartCol;
      lineIndex = selStartLine;
      if (lineIndex < topLine) {
        topLine = lineIndex;
      }

      lineBuffer.delete(0, lineBuffer.length());
      String temp = ((String) lines.elementAt(selStartLine)).substring(0, selStartCol);
      lineBuffer.append(temp);
      temp = ((String) lines.elementAt(selEndLine)).substring(selEndCol);
      lineBuffer.append(temp);

      lines.setElementAt(lineBuffer.toString(), selStartLine);
      // Removes selEndLine - selStartLine lines, always at selStartLine + 1 because the list
      // shifts after each removal. Deleting from line 2 column 3 to line 4 column 1 leaves line 2
      // as its first 3 characters plus line 4 from column 1, and removes the old lines 3 and 4.
      for (int i = selStartLine + 1; i <= selEndLine; i++) {
        lines.removeElementAt(selStartLine + 1);
      }

      selStartCol = selEndCol = cursorCol;
      selStartLine = selEndLine = lineIndex;
      selEndX = selStartX = 0;

    } else {
      if (lineBuffer.length() > 0 && cursorCol > 0) {
        //move cursor back, delete character at cursor, save line object

        cursorCol--;
        lineBuffer.deleteCharAt(cursorCol);
        lines.setElementAt(lineBuffer.toString(), lineIndex);

      } else if (lineIndex > 0 && cursorCol == 0) {
        //merge this line and the previous one, delete this one
        lineBuffer.delete(0, lineBuffer.length());
        String prevLine = (String) lines.elementAt(lineIndex - 1);
        // The cursor lands on the join point, at the old length of the previous line.
        cursorCol = (prevLine.length());
        if (cursorCol < 0) cursorCol = 0;

        String joinedLine = prevLine + (String) lines.elementAt(lineIndex);
        lineBuffer.append(joinedLine);

        lines.removeElementAt(lineIndex);
        lines.setElementAt(joinedLine, lineIndex - 1);

        lineIndex--;
        if (lineIndex < topLine) {
          topLine--;
        }
      } else {
        // nothing to delete
        return;
      }
    }
    updateCursorX();
    resetBlink();
  }

  private void deleteForward() {
    if (selStartLine != selEndLine || selStartCol != selEndCol) {
      if (selStartLine > selEndLine) {
        int temp = selStartLine;
        selStartLine = selEndLine;
        selEndLine = temp;
        temp = selStartCol;
        selStartCol = selEndCol;
        selEndCol = temp;
      } else if (selStartLine == selEndLine && selStartCol > selEndCol) {
        int temp = selStartCol;
        selStartCol = selEndCol;
        selEndCol = temp;
      }

      cursorCol = selStartCol;
      lineIndex = selStartLine;

      lineBuffer.delete(0, lineBuffer.length());
      String temp = ((String) lines.elementAt(selStartLine)).substring(0, selStartCol);
      lineBuffer.append(temp);
      temp = ((String) lines.elementAt(selEndLine)).substring(selEndCol);
      lineBuffer.append(temp);

      lines.setElementAt(lineBuffer.toString(), selStartLine);
      for (int i = selStartLine + 1; i <= selEndLine; i++) {
        lines.removeElementAt(selStartLine + 1);
      }

      selEndCol = selStartCol = cursorCol;
      selEndLine = selStartLine = lineIndex;
      selEndX = selStartX = 0;

    } else {
      if (lineBuffer.length() > 0 && cursorCol < lineBuffer.length()) {
        //delete character at cursor, save line object

        lineBuffer.deleteCharAt(cursorCol);
        lines.setElementAt(lineBuffer.toString(), lineIndex);

      } else {
        // nothing to delete
        return;
      }
    }
    updateCursorX();
    resetBlink();
  }

  // properly updates cursorX as well as scrolls the text horizontally if necessary 
  // to keep the cursor on the display
  private void updateCursorX() {
    // Measures the stored line rather than lineBuffer, so callers must copy lineBuffer into lines
    // before calling.
    cursorX = textFont.substringWidth((String) lines.elementAt(lineIndex), 0, cursorCol);
    // Scrolls horizontally by shifting textOffsetX so that cursorX + textOffsetX stays between
    // the left edge computeLayout chose and textRight.
    int left = showLineNumbers ? gutterWidth + 1 : 1;
    if (cursorX + textOffsetX < left) {
      textOffsetX = left - cursorX;
    } else if (cursorX + textOffsetX > textRight) {
      textOffsetX = textRight - cursorX;
    }
  }

  private void insertLineBreak() {
    System.out.println("lineFeed");
    if (selStartLine != selEndLine || selStartCol != selEndCol) {
      backspace();
      selecting = false;
    }
    // The new line inherits the leading spaces found before the cursor. For example, "  foo|bar"
    // splits into "  foo" and "  bar", with the cursor at column 2 of the new line.
    String prefix = ((String) lines.elementAt(lineIndex)).substring(0, cursorCol);
    String indents = "";
    int i;
    for (i = 0; i < prefix.length() && prefix.charAt(i) == ' '; i++) {
      indents += ' ';
    }

    int newCursorCol = i;


    String suffix = indents + ((String) lines.elementAt(lineIndex)).substring(cursorCol);

    lineIndex++;

    //scroll down one line if the cursor went past the bottom
    if (lineIndex >= topLine + visibleLines) {
      topLine++;
    }

    //split into a list of two lines where there was one before, save to document buffer
    lines.setElementAt(prefix, lineIndex - 1);
    lines.insertElementAt(suffix, lineIndex);
    lineBuffer.delete(0, lineBuffer.length());
    lineBuffer.append(suffix);
    cursorCol = newCursorCol;

    updateCursorX();
    resetBlink();
    startNewChar = true;
  }

  private void moveCursor(int increment) {
    startNewChar = true;
    repeatCount = 0;

    if (increment < 0) {
      while (increment < 0) {
        cursorCol--;
        increment++;
        // Moving left past column 0 wraps to the end of the previous line. On the first line the
        // cursor stops at 0.
        if (cursorCol == -1) {
          if (lineIndex > 0) {
            moveToPrevLine();
            // moveToPrevLine has already loaded the new line into lineBuffer, so this is that
            // line's length.
            cursorCol = lineBuffer.length();
          } else {
            cursorCol = 0;
            break;
          }
        }
      }
    } else {
      while (increment > 0) {
        cursorCol++;
        increment--;
        // Moving right past the end wraps to column 0 of the next line. On the last line the
        // cursor stays at the end.
        if (cursorCol == lineBuffer.length() + 1) {

          if (lineIndex < lines.size() - 1) {
            moveToNextLine();
            cursorCol = 0;
          } else {
            cursorCol = lineBuffer.length();
            break;
          }
        }
      }
    }

    // While # is held or the stylus is down, only the selection end follows the cursor. Otherwise
    // the selection collapses onto the cursor, so a later edit does not delete text.
    if (selecting) {
      selEndCol = cursorCol;
      selEndLine = lineIndex;
      selEndX = textFont.stringWidth(lineBuffer.toString().substring(0, cursorCol));
    } else {
      selStartCol = cursorCol;
      selEndCol = cursorCol;
      selStartX = selEndX = 0;
      selStartLine = selEndLine = lineIndex;
    }

    updateCursorX();
    resetBlink();
    startNewChar = true;
  }

  private void moveToPrevLine() {
    startNewChar = true;
    repeatCount = 0;

    if (lineIndex > 0) {
      lineIndex--;
      if (lineIndex < topLine) {
        topLine--;
      }
      String currLine = (String) lines.elementAt(lineIndex);
      if (cursorCol > currLine.length()) {
        cursorCol = currLine.length();
      }
      if (cursorCol < 0) {
        cursorCol = 0;
      }

      if (selecting) {
        selEndCol = cursorCol;
        selEndLine = lineIndex;
        selEndX = textFont.stringWidth(currLine.substring(0, cursorCol));
      } else {
        selStartCol = selEndCol = cursorCol;
        selStartLine = selEndLine = lineIndex;
        selStartX = selEndX = 0;
      }

      lineBuffer.delete(0, lineBuffer.length());
      lineBuffer.append(currLine);
      updateCursorX();
      resetBlink();
      startNewChar = true;
    }
  }

  private void moveToNextLine() {
    startNewChar = true;
    repeatCount = 0;

    if (lineIndex < lines.size() - 1) {
      lineIndex++;

      if (lineIndex >= topLine + visibleLines) {
        topLine++;
      }

      String currLine = (String) lines.elementAt(lineIndex);
      if (cursorCol > currLine.length()) {
        cursorCol = currLine.length();
      }
      if (cursorCol < 0) {
        cursorCol = 0;
      }

      if (selecting) {
        selEndCol = cursorCol;
        selEndLine = lineIndex;
        selEndX = textFont.stringWidth(currLine.substring(0, cursorCol));
      } else {
        selStartCol = selEndCol = cursorCol;
        selStartLine = selEndLine = lineIndex;
        selStartX = selEndX = 0;
      }
      lineBuffer.delete(0, lineBuffer.length());
      lineBuffer.append(currLine);
      updateCursorX();
      resetBlink();
      startNewChar = true;
    }
  }

  // abc -> Abc -> ABC -> 123 -> abc
  private void cycleInputMode() {
    if (inputMode == 1) {
      setInputMode(4);

    } else if (inputMode == 4) {
      setInputMode(2);

    } else if (inputMode == 2) {
      setInputMode(3);

    } else if (inputMode == 3) {
      setInputMode(1);
    }
  }

  public final void keyPressed(int keyCode) {
    // The start-up screen only reacts to 0, which opens settings. Other keys are dropped.
    if (this.mode == 1) {
      if (keyCode == Canvas.KEY_NUM0) {
        this.settings.show(display, this); //Show settings
      }
      return;
    }
    int code = getGameAction(keyCode);
    if (settings.qwertyKeyboard) {
      if (this.mode == 4) {
        // The menu key is checked by raw key code before game actions, so it closes the menu even
        // if it also maps to an action.
        if (keyCode == settings.menuKey) {
          setMenuVisible(false);
          return;
        }
        if (code == Canvas.LEFT) {
          setMenuVisible(false);
          return;
        }
        if (code == Canvas.RIGHT) {
          if (commandListener != null) {
            commandListener.commandAction((Command)commands.elementAt(menuIndex), this);
          }
          setMenuVisible(false);
          return;
        }
        if (code == Canvas.UP) {
          // Menu selection wraps at both ends.
          menuIndex--;
          if (menuIndex < 0) {
            menuIndex = commands.size() - 1;
          }
          return;
        }
        if (code == Canvas.DOWN) {
          menuIndex ++;
          if (menuIndex >= commands.size()) {
            menuIndex = 0;
          }
          return;
        }
        if (code == Canvas.FIRE) {
          if (commandListener != null) {
            commandListener.commandAction((Command)commands.elementAt(menuIndex), this);
          }
          setMenuVisible(false);
          return;
        }
      } else {
        char c = KeyMap.getChar(keyCode);
        int key = KeyMap.getSpecialKey(keyCode);
        if (c == '\uffff') { // no printable character for this key
          if (key != -1) {
            switch(key) {
              case 8: // backspace
                backspace();
                updateCursorX();
                startNewChar = true;
                break;
              case 127: // delete
                deleteForward();
                updateCursorX();
                startNewChar = true;
                break;
              case -5: // enter
                insertLineBreak();
                break;
              case 9: // tab
                insertChar('\t');
                break;
            }
          } else {
            // On keys without a character, the configured backspace and menu keys take precedence
            // over arrow movement.
            if(keyCode == settings.backspaceKey){
              backspace();
              return; }
            if(keyCode == settings.menuKey){
              setMenuVisible(true);
              return; }
            if (code == Canvas.LEFT) {
              moveCursor(-1);
              return;
            }
            if (code == Canvas.RIGHT) {
              moveCursor(1);
              return;
            }
            if (code == Canvas.UP) {
              moveToPrevLine();
              return;
            }
            if (code == Canvas.DOWN) {
              moveToNextLine();
              return;
            }
            return;
          }
        } else {
          insertChar(c);
        }
      }
    } else { // Default mode
      if (this.mode == 3) { // symbols select mode
        if (keyCode == Canvas.KEY_STAR) {
          this.mode = 2; //edit mode
          this.charIndex = 0;
          pendingStarTime = -1; // not pending anymore
          return;
        }

        if (code == Canvas.LEFT) {
          charIndex--;
          if (charIndex < 0) {
            charIndex = 0;
            return;
          }
        } else if (code == Canvas.RIGHT) {
          charIndex++;
          if (charIndex >= symbolChars.length) {
            charIndex = symbolChars.length - 1;
            return;
          }
        } else if (code == Canvas.UP) {
          // UP and DOWN move a whole row of the symbol grid. For example, with charsPerRow 8, DOWN
          // from 3 goes to 11. Moves past either end clamp to the first or last symbol.
          charIndex -= charsPerRow;
          if (charIndex < 0) {
            charIndex = 0;
            return;
          }
        } else if (code == Canvas.DOWN) {
          charIndex += charsPerRow;
          if (charIndex >= symbolChars.length) {
            charIndex = symbolChars.length - 1;
            return;
          }
        } else if (code == Canvas.FIRE) {
          insertChar(symbolChars[charIndex]);
          this.mode = 2; // edit mode
          this.charIndex = 0;
          pendingStarTime = -1;
          return;
        }

      } else if (mode == 4) { //menu mode
        if (keyCode == settings.menuKey) {
          setMenuVisible(false);
          return;
        }
        if (code == Canvas.LEFT) {
          setMenuVisible(false);
          return;
        }
        if (code == Canvas.RIGHT) {
          if (commandListener != null) {
            commandListener.commandAction((Command)commands.elementAt(menuIndex), this);
          }
          setMenuVisible(false);
          return;
        }
        if (code == Canvas.UP) {
          menuIndex --;
          if (menuIndex < 0) {
            menuIndex = commands.size() - 1;
          }
          return;
        }
        if (code == Canvas.DOWN) {
          menuIndex ++;
          if (menuIndex >= commands.size()) {
            menuIndex = 0;
          }
          return;
        }
        if (code == Canvas.FIRE) {
          if (commandListener != null) {
            commandListener.commandAction((Command)commands.elementAt(menuIndex), this);
          }
          setMenuVisible(false);
          return;
        }
      } else if (mode == 2) { // edit mode
        if (keyCode == settings.menuKey) {
          setMenuVisible(true);
          return;
        }
        if (keyCode == settings.backspaceKey) {
          backspace();
          return;
        }
        if (isBackspace(keyCode)) {
          backspace();
          updateCursorX();
          startNewChar = true;
          return;
        }
        // Digit keys go through multi-tap or numeric entry according to inputMode.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
          pressKey(keyCode);
          return;
        }
        if (keyCode == Canvas.KEY_POUND) {
          // Pressing # anchors a selection at the cursor. Cursor moves extend it until # is
          // released.
          selecting = true;
          selStartCol = cursorCol;
          selStartLine = lineIndex;
          selEndCol = cursorCol;
          selEndLine = lineIndex;
          selStartX = textFont.stringWidth(lineBuffer.toString().substring(0, cursorCol));
          selEndX = selStartX;
          return;
        }
        if (keyCode == Canvas.KEY_STAR) {
          // Only records the press time. What * does depends on how long it is held; see tick()
          // and keyReleased.
          pendingStarTime = System.currentTimeMillis();
          return;
        }

        if (code == Canvas.LEFT) {
          moveCursor(-1);
          return;
        }

        if (code == Canvas.RIGHT) {
          moveCursor(1);
          return;
        }

        if (code == Canvas.UP) {
          moveToPrevLine();
          return;
        }

        if (code == Canvas.DOWN) {
          moveToNextLine();
          return;
        }

        if (code == Canvas.FIRE) {
          insertLineBreak();
        }
      }
    }
  }

  /**
   * A held digit key replaces the multi-tap letter just typed with the digit itself. The MIDP
   * KEY_NUM0..KEY_NUM9 codes equal the character codes of '0'..'9', so the cast yields the digit.
   * Other repeated keys act like fresh presses, but * and # are excluded so their press and
   * release timing stays intact.
   */
  public final void keyRepeated(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      backspace();
      updateCursorX();
      insertChar((char) keyCode);
    } else if(keyCode != KEY_STAR && keyCode != KEY_POUND) {
      keyPressed(keyCode);
    }
  }

  /**
   * Ending # stops extending the selection. Releasing * within 500 ms of its press cycles the
   * input mode. Once tick() has switched to symbol mode, pendingStarTime is already -1 and the
   * release does nothing.
   */
  public final void keyReleased(int keyCode) {
    if (keyCode == KEY_POUND) {
      selecting = false;
      return;
    } else if (keyCode == KEY_STAR) {
      // a short press of * cycles the input mode
      if (System.currentTimeMillis() < pendingStarTime + 500) {
        this.mode = 2; // edit mode

        cycleInputMode();
        pendingStarTime = -1;
      }
    }
  }

  public final void pointerPressed(int x, int y) {
    if (mode == 1) {
      this.settings.show(display, this); //Show settings
      return;
    }
    if (y <= textTop) {
      return;
    }
    
    if (y > getHeight() - bottomBarHeight){
      // The bottom bar's left label acts as backspace, and its right label opens or closes the
      // menu.
      if (x < 1 + smallFont.stringWidth("<C")) {
        backspace();
        return;
      }
      if (x > getWidth() - 1 - smallFont.stringWidth("Меню")) {
        if (mode == 4) {
          setMenuVisible(false); // cancel button
        } else if (mode == 2) {
          setMenuVisible(true);
        }
        return;
      }
    }
    
    if (mode == 4) {
      if (x < menuX || x > menuX + menuWidth || y < menuY || y > menuY + menuHeight) {
        setMenuVisible(false);
        return;
      }
      // Same row layout as paint: items start at menuY + 2, each smallFont height + 1 tall; the
      // frame's last pixels belong to the last item.
      menuIndex = Math.min((y - (menuY + 2)) / (smallFont.getHeight() + 1), commands.size() - 1);
      return;
    }
    
    // The rightmost 5 px match the scrollbar strip drawn in paint, and a press there starts a
    // scrollbar drag.
    if (x > (getWidth() - 5)) {
      draggingScrollbar = true;
      dragY = y;
    }

    // Maps a screen y to a text line using rows of font height + 1. The -1 treats the first row as
    // covered by the title bar. For example, with a 13 px font, y = 30 gives 30 / 14 - 1 = row 1
    // below topLine.
    int line = (y / (textFont.getHeight() + 1)) - 1 + topLine;
    if (line >= lines.size()) {
      line = lines.size() - 1;
    }
    lineIndex = line;

    String currLine = (String) lines.elementAt(line);

    int targetCol = 0;
    // Walks characters until their summed widths pass x, so the cursor lands after the character
    // under the stylus. selStartX ends at that column's pixel offset from the text origin.
    int lineX = textOffsetX + 1; // 1px left padding
    // find the character which this x corresponds to
    while (targetCol < currLine.length() &&
        lineX < x) {
      lineX += textFont.charWidth(currLine.charAt(targetCol));
      targetCol++;
    }
    selStartX = lineX - textOffsetX;
    cursorCol = targetCol;

    if (cursorCol > currLine.length()) {
      cursorCol = currLine.length();
    }
    if (cursorCol < 0) {
      cursorCol = 0;
    }

    lineBuffer.delete(0, lineBuffer.length());
    lineBuffer.append(currLine);
    updateCursorX();
    resetBlink();
    startNewChar = true;
    selEndCol = selStartCol = cursorCol;
    selEndLine = selStartLine = lineIndex;
    selEndX = selStartX;
    selecting = true;

  }

  public final void pointerDragged(int x, int y) {
    if (mode == 4) {
      if (x < menuX || x > menuX + menuWidth || y < menuY || y > menuY + menuHeight) {
        return;
      }
      menuIndex = Math.min((y - (menuY + 2)) / (smallFont.getHeight() + 1), commands.size() - 1);
      return;
    }
    if (draggingScrollbar) {
      int trackHeight = getHeight() - textTop - 5;
      int thumbY = 0;

      thumbY = y - 5 - textTop;
      // Maps the drag position proportionally onto the document. For example, with trackHeight
      // 280 and 100 lines, thumbY 132 gives 132 * 100 / 265 = line 49. The result is then clamped
      // to a valid line.
      lineIndex = thumbY * lines.size() / (trackHeight - 15);

      if (lineIndex < 0) {
        lineIndex = 0;
      }
      if (lineIndex >= lines.size()) {
        lineIndex = lines.size() - 1;
      }
      if (lineIndex < topLine) {
        topLine = lineIndex;
      }
      if (lineIndex > visibleLines) {
        topLine = lineIndex - visibleLines + 1;
      }
      String currLine = (String) lines.elementAt(lineIndex);
      if (cursorCol > currLine.length()) {
        cursorCol = currLine.length();
      }
      lineBuffer.delete(0, lineBuffer.length());
      lineBuffer.append(currLine);
      updateCursorX();
      return;
    }

    if (y <= textTop) {
      selEndLine = selEndCol = selEndX = 0;
      return;
    }

    int line = (y / (textFont.getHeight() + 1)) - 1 + topLine;
    if (line >= lines.size()) {
      line = lines.size() - 1;
    }
    lineIndex = line;

    String currLine = (String) lines.elementAt(line);

    int targetCol = 0;
    int lineX = textOffsetX + 1;
    // find the character which this x corresponds to
    while (targetCol < currLine.length() &&
        lineX < x) {
      lineX += textFont.charWidth(currLine.charAt(targetCol));
      targetCol++;
    }
    cursorCol = targetCol;
    // End of the selection in pixels relative to the text origin, including the 1 px left padding.
    selEndX = lineX - textOffsetX;

    if (cursorCol > currLine.length()) {
      cursorCol = currLine.length();
    }
    if (cursorCol < 0) {
      cursorCol = 0;
    }

    lineBuffer.delete(0, lineBuffer.length());
    lineBuffer.append(currLine);
    updateCursorX();
    resetBlink();
    startNewChar = true;
    selEndCol = cursorCol;
    selEndLine = lineIndex;
  }

//Called when the stylus is released from the display  
  public final void pointerReleased(int x, int y) {
    // Ends any stylus selection started in pointerPressed.
    if (selecting) {
      selecting = false;
    }
    draggingScrollbar = false;
    
    if (mode == 4) {
      if (x < menuX || x > menuX + menuWidth || y < menuY || y > menuY + menuHeight) {
        return;
      }
      // Releasing inside the menu runs the item under the stylus, then closes the menu.
      int index = Math.min((y - (menuY + 2)) / (smallFont.getHeight() + 1), commands.size() - 1);
      if (commandListener != null) {
        commandListener.commandAction((Command)commands.elementAt(index), this);
      }
      setMenuVisible(false);
      return;
    }
  }

  /**
   * Typing over a selection deletes it first.
   */
  private void insertChar(char newChar) {
    
    if (newChar == '\n') {
      insertLineBreak();
    } else if (selStartLine != selEndLine || selStartCol != selEndCol) {
      backspace();
      selecting = false;
    }
    startNewChar = true;
    repeatCount = 0;

    lineBuffer.insert(cursorCol, newChar);
    cursorCol++;

    lines.setElementAt(lineBuffer.toString(), lineIndex);
    updateCursorX();

    lastEditTime = System.currentTimeMillis();
    resetBlink();
    startNewChar = true;
  }

  private void pressKey(int keyCode) {

    if (selStartLine != selEndLine || selStartCol != selEndCol) {
      backspace();
      selecting = false;
    }

    // Multi-tap rule: the same digit pressed again while its character is still pending
    // (startNewChar false) advances through that key's characters instead of inserting a new one.
    if (!startNewChar && keyCode == this.lastKey) {
      repeatCount++;
    } else {
      startNewChar = true;
      lastKey = keyCode;
      repeatCount = 0;
    }

    char[] keyChars = getKeyChars(keyCode, inputMode == 3);
    if (keyChars != null) {
      // Wraps the cycle back to the start. For abcChars (length 4), the fifth press gives
      // repeatCount 4, which becomes 0 and selects 'a' again. One subtraction is enough because
      // repeatCount only grows by one per press.
      if (repeatCount >= keyChars.length) {
        repeatCount -= keyChars.length;
      }

      if (inputMode == 3) {
        lineBuffer.insert(cursorCol, keyChars[0]);
        cursorCol++;
      } else {
        if (startNewChar) {
          String newChar = "" + keyChars[repeatCount];
          if (inputMode == 2 || inputMode == 4) {
            newChar = newChar.toUpperCase();
          }
          lineBuffer.insert(cursorCol, newChar);
          cursorCol++;

        } else {
          String newChar = "" + keyChars[repeatCount];
          if (inputMode == 2 || inputMode == 4) {
            newChar = newChar.toUpperCase();
          }
          // Replaces the character inserted by the first press of this key, which sits just left
          // of the cursor. The cursor does not move.
          lineBuffer.setCharAt(cursorCol - 1, newChar.charAt(0));
        }
      }
      lines.setElementAt(lineBuffer.toString(), lineIndex);
      updateCursorX();
      resetBlink();
      lastEditTime = System.currentTimeMillis();
      // Leaves the character pending so the next press of the same key cycles it. tick() commits
      // it after autoCaseDelay, and so does any cursor move or other edit.
      startNewChar = false;
    }
  }

  private void tick() {
    long currentTime = System.currentTimeMillis();

    if (mode == 1) {
      if (currentTime >= startTime + 1500) {
        // the user doesn't need to see mode 1 anymore
        this.mode = 2;
      }
      return;
    }

    // Holding * for 500 ms opens the symbol table. keyReleased treats a shorter hold as a mode
    // cycle, and both paths reset pendingStarTime to -1 so only one of them acts.
    if (pendingStarTime != -1 && currentTime >= pendingStarTime + 500) {
      mode = 3; // symbol select mode
      pendingStarTime = -1;
    }

    // blink the cursor if the time has come
    if (blinkTime + blinkInterval < currentTime) {
      cursorVisible = !cursorVisible;
      blinkTime = currentTime;
    }

    // Commits a pending multi-tap character 700 ms after the last keypress. Abc is a one-shot
    // capital mode, so it drops back to abc once that character is committed.
    if (!startNewChar && lastEditTime + autoCaseDelay < currentTime) {
      startNewChar = true;
      if (inputMode == 4) {
        setInputMode(1);
      }
    }
  }

  private void resetBlink() {
    blinkTime = System.currentTimeMillis();
    cursorVisible = true;
  }

  public final void run() {
    // Runs for the lifetime of the canvas, advancing timers and repainting about every 50 ms.
    while (true) {
      tick();
      repaint();
      try {
        synchronized (this) {
          // Waits on this, so a notify on the editor wakes the loop early.
          wait(50);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (mode == 1) {
      g.setColor(0x000000);
      g.drawString("Initializing...", 1, 1, Graphics.TOP | Graphics.LEFT);
      g.drawString("Press 0 or tap screen for settings", 1, getHeight() - 1, Graphics.BOTTOM |
      Graphics.LEFT);
      return;
    }
    g.setFont(titleFont);
    g.setColor(200, 200, 255);
    g.fillRect(0, 0, getWidth(), titleBarHeight);
    g.setColor(50, 50, 100);
    if (!settings.qwertyKeyboard) g.drawString(modeLabel, getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
    g.drawString(title, (getWidth() - titleFont.stringWidth(modeLabel)) / 2, titleBarHeight / 2
        - titleFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);

    g.drawLine(0, titleBarHeight, getWidth(), titleBarHeight);
    g.drawLine(getWidth() - titleFont.stringWidth(modeLabel) - 3, 0, getWidth() - titleFont.stringWidth(
        modeLabel) - 3, titleBarHeight);

    g.setColor(0x000000);
    g.translate(textOffsetX, 0);

    // highlight selection
    g.setColor(0xFFAAAA);
    // Works on copies so drawing never reorders the live selection. Lines and x positions are
    // swapped together so each stays with its own end.
    int seleStartLine = selStartLine;
    int seleEndLine = selEndLine;
    int seleStartX = selStartX;
    int seleEndX = selEndX;
    if (seleStartLine > seleEndLine) {
      int temp = seleStartLine;
      seleStartLine = seleEndLine;
      seleEndLine = temp;
      temp = seleStartX;
      seleStartX = seleEndX;
      seleEndX = temp;
    }

    if (seleStartLine == seleEndLine) {
      if (seleStartX > seleEndX) {
        int temp = seleStartX;
        seleStartX = seleEndX;
        seleEndX = temp;
      }
      // A single-line selection is drawn on the cursor's row. All x values are relative to the
      // translated text origin.
      g.fillRect(seleStartX, 1 + textTop + (lineIndex - topLine) * (textFont.getHeight() + 1),
			seleEndX - seleStartX, textFont.getHeight());
    } else {
      g.fillRect(seleStartX, 1 + textTop + (seleStartLine - topLine) * (textFont.getHeight() + 1),
			textFont.stringWidth((String) lines.elementAt(seleStartLine)) - seleStartX, 	textFont.getHeight());
      for (int i = seleStartLine + 1; i < seleEndLine; i++) {
        g.fillRect(0, 1 + textTop + (i - topLine) * (textFont.getHeight() + 1),
			textFont.stringWidth((String) lines.elementAt(i)), textFont.getHeight());
      }
      g.fillRect(0, 1 + textTop + (seleEndLine - topLine) * (textFont.getHeight() + 1), seleEndX,
          textFont.getHeight());
    }

    int pos = 1 + textTop;
    for (int i = topLine; i < topLine + visibleLines && i < lines.size(); i++) {
      g.setColor(0x000000);
      g.setFont(textFont);
      if (this.settings.drawAsImages) g.drawImage(TextRenderer.render((String) lines.elementAt(i), textFont), 0, pos, Graphics.TOP | Graphics.LEFT);
      else g.drawString((String) lines.elementAt(i), 0, pos, Graphics.TOP | Graphics.LEFT);
      pos += textFont.getHeight() + 1;
    }

    if (this.mode != 3) { // don't show the line cursor in character selection mode
      // The cursor is hidden while a multi-tap character is still pending.
      if (cursorVisible && startNewChar) {
        int y = textTop + (lineIndex - topLine) * (textFont.getHeight() + 1);
        g.drawLine(cursorX, y, cursorX, y + textFont.getHeight());
      }
    }
    g.translate(-textOffsetX, 0);

    if(showLineNumbers){
      // The gutter width is recomputed each frame to fit the digits of the line count.
      // computeLayout only reserves room for three digits.
      gutterWidth = 1 + smallFont.stringWidth(String.valueOf(lines.size())) + 1;

      g.setColor(0xAAAAFF);
      g.fillRect(0, textTop, gutterWidth, textAreaHeight);

      pos = 1 + textTop;
      for (int i = topLine; i < topLine + visibleLines && i < lines.size(); i++) {
        g.setColor(0x0000A0);
        g.setFont(smallFont);

        // Line numbers are shown starting from 0.
        g.drawString(Integer.toString(i), 1, pos, Graphics.TOP | Graphics.LEFT);
        pos += textFont.getHeight() + 1;
      }
    }

    if (this.mode == 3) { // character selection mode
      g.drawImage(charMapImage, 10, 10, Graphics.TOP | Graphics.LEFT);

      // draw the current selection
      int vOffset = charIndex / charsPerRow * charCellHeight;
      // Must match the cell arithmetic in computeLayout, otherwise the highlight drifts off the
      // glyph drawn in charMapImage. The image is drawn at (10, 10), and that offset is added here
      // as well.
      int hOffset = charIndex - charIndex/charsPerRow * charsPerRow;
      hOffset *= charCellWidth;
      // horizontal offset of the character within the cell
      int charOffset = charCellWidth/2 - textFont.charWidth(symbolChars[charIndex]);

      g.setColor(220, 200, 200);
      g.fillRoundRect(10 + hOffset, 10 + vOffset, charCellWidth, charCellHeight + 1,
          charCellWidth/2, charCellHeight/2);

      g.setColor(0x000000);
      g.drawChar(symbolChars[charIndex], 10 + hOffset + 1 + charOffset, 10 + vOffset + 1, Graphics.LEFT|Graphics.TOP);
    }

    // scrollbar
    int trackHeight = getHeight() - textTop - 5;
    int thumbY = 0;
    int thumbHeight = 0;
    // The thumb height is the track minus one visible page, split across all lines. For example,
    // trackHeight 280, visibleLines 20 and 10 lines gives (280 - 14) / 10 = 26 px. At lineIndex 5
    // the thumb sits at (280 - 26) * 5 / 10 = 127.
    thumbHeight = trackHeight - trackHeight/visibleLines;
    thumbHeight /= lines.size();
    thumbY = (trackHeight - thumbHeight) * lineIndex / lines.size();
    g.setColor(0x8888FF);
    g.fillRect(getWidth() - 5, textTop + thumbY, 4, thumbHeight);

    g.setFont(smallFont);
    g.setColor(20, 20, 80);
    g.fillRect(0, getHeight() - bottomBarHeight, getWidth(), bottomBarHeight);
    g.setColor(220, 220, 255);
    g.drawString("Меню", getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
    if (!settings.qwertyKeyboard) g.drawString("LF", lfLabelX, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString("<C", 1, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);

    if (mode == 4) {
      g.setColor(200, 200, 255);
      g.fillRect(menuX, menuY, menuWidth, menuHeight);
      g.setColor(50, 50, 100);
      g.drawRect(menuX, menuY, menuWidth, menuHeight);
      g.setColor(80, 80, 120);
      g.fillRect(1 + menuX, menuY + 2 + menuIndex * (smallFont.getHeight() + 1), menuWidth - 2, smallFont.getHeight());
      
      int i = menuY + 2;
      g.setColor(0);
      for (Enumeration e = commands.elements(); e.hasMoreElements(); ) {
        Command command;
        command = (Command) e.nextElement();
        g.drawString(command.getLabel(), menuX + 2, i, Graphics.TOP|Graphics.LEFT);
        i += smallFont.getHeight() + 1;
      }
      
    } 
  }
}
