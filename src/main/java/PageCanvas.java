import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Lays out text, links and images from a cursor that moves right and wraps at contentRight.
 * reset() must run before any content is added, since it creates links and pageText.
 */
public final class PageCanvas extends GameCanvas {

    public static int screenHeight, screenWidth;
    /**
     * Static, so once one page is full, appending stops on every PageCanvas until reset(),
     * highlightLink() or markPageFull() changes it.
     */
    public static boolean pageFull = false;
    private Graphics graphics = getGraphics();
    private int contentLimit, contentRight;
    public String title;
    /**
     * Shared by all instances; null until reset() and after clearContent().
     */
    private static StringBuffer pageText;
    private Font font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL);
    //HashTable[index,[Text, URL, x1,y1,x2,y2]]
    private Hashtable links;
    /**
     * Links are stored under keys 1..linkCount with no gaps, and the loops below rely on that.
     */
    private int linkCount;
    public int selectedLink; //0 по умолчанию-ничего не выбрано
    private int lineHeight;
    public ButtonListener handler;
    private Stack components;
    private int fontHeight;
    private int headerHeight = (Main.closeImg.getHeight() > Theme.smallFont.getHeight()) ? Main.closeImg.getHeight() : Theme.smallFont.getHeight();//Из какого больше
    private int footerHeight = 24;
    public int cursorX, cursorY;
    public KeyHandler commands;
    private int pressX;
    private int pressY;

    public PageCanvas(String title) {
        super (false);

        // Make screen full screen.
        super.setFullScreenMode(true) ;
        graphics = getGraphics(); // full-screen mode may replace the buffer
        this.title = title;

        fontHeight = font.getHeight();
        lineHeight = fontHeight;

        screenHeight = getHeight();
        screenWidth = getWidth();
        
        contentRight = screenWidth - 5;

        //Без сенсорного экрана нижней панели нет
        if (!hasPointerEvents()) footerHeight = 0;
        
        contentLimit = screenHeight - headerHeight - footerHeight;

        components = new Stack();
    }
        
       public PageCanvas (String title, Font f) {
        super (false);

        // Make screen full screen.
        super.setFullScreenMode(true) ;
        graphics = getGraphics(); // full-screen mode may replace the buffer
        this.font = f;
        fontHeight = font.getHeight();
        this.title = title;
        lineHeight = fontHeight;
        screenHeight = getHeight();
        screenWidth = getWidth();
        
        contentRight = screenWidth - 5;

        //Без сенсорного экрана нижней панели нет
        if (!hasPointerEvents()) footerHeight = 0;
        
        contentLimit = screenHeight - headerHeight - footerHeight;

        components = new Stack();
    }

    /**
     * Добавлет ссылку в интерактивый контент
     * @param content
     * @param url
     */
    public final boolean addLink ( String content, String url ) {
        if (!pageFull) {
            //Порядковый индекс начинается с 1, не с 0...
            linkCount++;
            // x2,y2 are read after the trailing space, so they mark where the next content starts;
            // if the page fills midway, they mark where appending stopped.
            int lineCountBefore = cursorY;
            int columnCountBefore = cursorX; //Запомним текущую позицию курсора
            appendHighlightedText(content);
            appendChar(' ', false); // добавить пробел без переноса строки
            Object link[] = new Object[]{content, url, new Integer(columnCountBefore), new Integer(lineCountBefore), new Integer(cursorX), new Integer(cursorY)};
            links.put(new Integer(linkCount), link);
            System.out.println("Add link. Text:"+content+" url:"+url+" index:"+linkCount);

            return true; //Ссылка добавлена
        } else {
            return false;
        }
    }

    /**
     * Выбрать следующую ссылку
     */
    public final void selectNextLink () {
        if ( (selectedLink + 1) <= linkCount) {
            System.out.println("Select next link");
            selectedLink++;
            highlightLink(selectedLink);
        }
    }

    public final void selectPrevLink () {
        // Stops at 1, so once a link is chosen the keys cannot go back to 0 (nothing selected).
        if ((selectedLink - 1) >= 1) {
            System.out.println("Select prev link");
            selectedLink--;
            highlightLink(selectedLink);
        }
    }
    /**
     * Подсвечивает ссылку, перерисовав все подсвеченное остальное
     * @param index
     */
    private void highlightLink (int index) {
        //Массив элементов (отрезков - чтобы можно было подсвечивать ссылки, перенесенные на другую строку)
        Object linkData[] = (Object[]) links.get(new Integer(index));
        //Сброс
        pageFull = false;
        // pageFull was just cleared so the redraw below draws even on a full page; pageText
        // restarts empty.
        pageText = new StringBuffer();
        redrawLinks();
        //Перерисовка
        String content = (String)linkData[0];
        int x1 = ((Integer)linkData[2]).intValue();
        int y1 = ((Integer)linkData[3]).intValue();
        int x2 = ((Integer)linkData[4]).intValue();
        int y2 = ((Integer)linkData[5]).intValue();
        graphics.setColor(0x0000C3FF); //Цвет выделения
        // In the wrapped case lineCount counts line steps, not rows: with y2 - y1 = 24 and
        // fontHeight 12 it is 2, and rows at y1, y1 + 12 and y1 + 24 are filled.
        if (font.stringWidth(content) + x1 < contentRight) //Ссылка на одной строке
        graphics.fillRect(x1, y1, font.stringWidth(content), fontHeight);
        else {
            //Нестандартно(линк занимает больше одной строки)
            //Количество строк в которые вошел элемент
            int lineCount = (y2 - y1)/fontHeight;
            //Закрасить первую строку
            graphics.fillRect(x1, y1, contentRight - x1, fontHeight);
            //Закрасить все промежуточные строки (не вошедшие целиком)
            for (int i=1; i < lineCount; i++)
                graphics.fillRect(0, y1 + i*fontHeight, contentRight, fontHeight);
            //И закрасить последнюю строку
           graphics.fillRect(0, y1 + fontHeight * lineCount, x2, fontHeight);
        }
        graphics.setColor(0x00F0FF7F); //Цвет текста
        // appendChar draws at the cursor in the current colour; afterwards the cursor is left
        // after the link text, not where it was before.
        cursorX = x1; cursorY = y1; //Вернем курсор для appendText
        appendText(content);
        
    this.flushGraphics();
        
    }
    
        /**
         * Repaints every link in its normal background and text colour.
         */
        private void redrawLinks () {
        //Перерисовка всех ссылок
        int index = 1;
        while (index <= linkCount){
            Object linkData[] = (Object[]) links.get(new Integer(index));
            //Перерисовка
            String content = (String)linkData[0];
            int x1 = ((Integer)linkData[2]).intValue();
            int y1 = ((Integer)linkData[3]).intValue();
            int x2 = ((Integer)linkData[4]).intValue();
            int y2 = ((Integer)linkData[5]).intValue();
            graphics.setColor(0x00FCFFE8); //Цвет фона ссылки
            if (font.stringWidth(content) + x1 < contentRight) //Ссылка на одной строке
                graphics.fillRect(x1, y1, font.stringWidth(content), fontHeight);
            else {
                //Нестандартно(линк занимает больше одной строки)
                //Количество строк в которые вошел элемент
                int lineCount = (y2 - y1)/fontHeight;
                //Закрасить первую строку
                graphics.fillRect(x1, y1, contentRight - x1, fontHeight);
                //Закрасить все промежуточные строки (не вошедшие целиком)
                for (int i=1; i < lineCount; i++)
                    graphics.fillRect(0, y1 + i*fontHeight, contentRight, fontHeight);
                //И закрасить последнюю строку
                graphics.fillRect(0, y1 + fontHeight * lineCount, x2, fontHeight);
            }
            graphics.setColor(0x00164DFF); //Цвет текста ссылки
            cursorX = x1; cursorY = y1; //Вернем курсор для appendText
            appendText(content);
            index ++;
        }
    }

    /**
     * Добавляет символ в отображаемый текст
     * @param chr
     * @return
     */
       public final boolean appendChar ( char chr, boolean canContinue ) {
        if (! pageFull) {
            // A newline is a line break only when canContinue is true; otherwise it is drawn like
            // any other character.
            if (canContinue && chr == '\n') {
            //Если переносить текст можно, то переносим.
                     //Если место закончилось, поставить метку pageFull
                     if (cursorY + lineHeight > contentLimit) {
                          pageFull = true;
                          return false; //Не удалось добавить
                     } else {
                        cursorY += lineHeight;
                        pageText.append("\n");
                        cursorX = 0;
                        return true;
                     }
            } else {
                    //Проверка на то что символ поместится на строке:
                    if ((cursorX + font.stringWidth(String.valueOf(chr)) < contentRight)){
                         graphics.drawChar(chr, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                         pageText.append(chr);
                         cursorX += font.stringWidth(String.valueOf(chr)); //Перенесем курсор на символ вправо
                         return true;
                     }  else {
                            // The character would reach contentRight, so it moves to a new line;
                            // if that line would pass contentLimit, the page is marked full and
                            // the character is dropped.
                            if (cursorY + lineHeight > contentLimit) {
                              pageFull = true;
                              return false; //Не удалось добавить
                            } else {
                                cursorY += lineHeight;
                                cursorX = 0;
                                graphics.drawChar(chr, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                                // The wrap is only drawn: pageText keeps the text as it was read.
                                pageText.append(chr);
                                cursorX += font.stringWidth(String.valueOf(chr)); //Перенесем курсор на символ вправо
                                lineHeight = fontHeight; //Восстановим значение
                                return true;
                            }
                      }
           }
        } else  return false ;
    }

    /**
     * Colour goes back to black so following text is not drawn in the link colour.
     */
    private boolean appendCharWithColor (char c, int rgb) {
        graphics.setColor(rgb);
        boolean addOk = appendChar(c, true);
        graphics.setColor(0x00000000);
        return addOk;
    }

    public static void markPageFull() {
        pageFull = true;
    }
    
    /**
     * Return values are ignored: after the page fills, each remaining character is tried and
     * dropped.
     */
    public final void appendText ( String content ) {
        char chars[] = content.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++ )
            appendChar(chars[i], true);
    }

    /**
     * Checks only geometry, not pageFull.
     */
    public final boolean appendImage (Image img) {
        System.out.println("Adding image:"+img.getHeight()+'x'+img.getWidth());
        //Проверки
	if (cursorX + img.getWidth() <= contentRight && cursorY + img.getHeight() <= contentLimit) { //Изображение поместится
            graphics.drawImage(img, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            //Перенесем курсор
            cursorX += img.getWidth();
            // Images no taller than a text line stay inline and only move the cursor right; taller
            // ones send it below them, to column 0.
            if (img.getHeight() > fontHeight) {
                cursorY += img.getHeight();
                cursorX = 0;
            }
            return true;
        } else {
            if (img.getWidth() <= contentRight && img.getHeight() <= contentLimit - cursorY - lineHeight) //Оно поместится на новой строке
		{
                //Перенос строки
                 cursorX = 0;
                 cursorY +=lineHeight;
                 graphics.drawImage(img, cursorX, cursorY,
                                   Graphics.TOP | Graphics.LEFT);
                 cursorX = 0;
                 // If less than one font line would remain under the image, the page is marked
                 // full instead of moving the cursor.
                 if (contentLimit - cursorY - img.getHeight() >= fontHeight) cursorY += img.getHeight(); //Не заканчивает страницу
                else PageCanvas.markPageFull(); //Заканчивает страницу
		 return true;
		}
        }
	return false; //Не удалось добавить
    }

    //Выделенный цветом
    private void appendHighlightedText (String content) {
        char chars[] = content.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++ )
            appendCharWithColor(chars[i], 0x00164DFF);
    }
    /**
     * Рисует полосу прогресса справа от содержимого.
     * @param position
     * @param filelength
     */
    public final void drawProgress (long position, long filelength) {
        graphics.setColor(0x00c0c0c0); //Серый
        //Серый контейнер для визуального отображения прогресса
        graphics.fillRect(contentRight, headerHeight, 5, screenHeight - headerHeight);
        //Рисовка прогресса поверх контейнера
        graphics.setColor(Theme.headerColor);
        //Отрисовка прогресса
        double parts = filelength / contentLimit;
        // filelength / contentLimit is long division, truncated before it becomes a double:
        // filelength 10000 and contentLimit 300 give parts 33, and position 5000 gives part 151.5,
        // cast to 151. When filelength is below contentLimit, parts is 0.0 and the double division
        // yields Infinity or NaN, not an exception.
        double part = position / parts;
        //Заполнение полоски
        graphics.fillRect(contentRight, headerHeight, 5, ((int)part - headerHeight));
        if (hasPointerEvents()) { //Рисовка крестиков над ползунком
            graphics.drawImage(Main.closeImg, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(Main.minimazeImg, screenWidth -
                    Main.closeImg.getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Starts an empty page: clears pageFull, links, text and selection, puts the cursor one pixel
     * under the header, and redraws header and blank content area.
     */
    public final void reset() {
        pageFull = false;
        lineHeight = font.getHeight();
        cursorX = 0;
        cursorY = headerHeight+1;
        links = new Hashtable();
        pageText = new StringBuffer();
        linkCount = 0;
        selectedLink = 0; //0, потому что линки нумеруются с 1 на начале страницы ничего не выбрано
        drawHeader();

    }

         private void drawHeader() {
         graphics.setColor ( Theme.headerColor );
         graphics.fillRect ( 0, 0, getWidth(), headerHeight );
         graphics.setFont ( Theme.smallFont );
         graphics.setColor ( Theme.textColor );
         graphics.drawString ( title, 1, 0,
                                            Graphics.TOP | Graphics.LEFT );
         graphics.setColor(255, 255, 255);
         // Colour and font are then set back to black and the page font, which appendChar draws
         // with.
         graphics.fillRect(0, (0 + headerHeight), screenWidth, contentLimit);
         graphics.setColor (0x00000000);
         graphics.setFont (font);
    }
      
     //Возвращает текст на данной странице
    public static String getPageText () {
        // Throws NullPointerException before the first reset() and after clearContent().
        return pageText.toString();
    }

     /**
      * Добавляет кнопку
      * @param component
      */
     public final void addComponent (TouchButton component) {
        components.push(component);
     }

     /**
     * Вывод компонент на нижней панели
     */
     public final void drawComponents () {
        // Buttons go left to right in push order with a 1-pixel gap; setPosition records where
        // each was drawn for touch lookups.
        int x = 0;
        graphics.setColor(Theme.headerColor);
        graphics.fillRect (0, screenHeight-footerHeight , screenWidth, footerHeight);
        for (int i = 0; i < components.size(); i++) {
           TouchButton c = (TouchButton) components.elementAt(i);
             Image img = c.image;
            graphics.drawImage(img, x, screenHeight-footerHeight, Graphics.TOP | Graphics.LEFT);
            c.setPosition(x, screenHeight-footerHeight);
            //Сдвигаем x, чтобы следующая кнопка пошла на следующем месте
            //Размеры кнопки, координаты её верхнего левого угла + 1 пиксел вправо
             x += img.getWidth();
             x++;
        }
     }
    
     //Ссылка на выбранно ссылке
     public final String getSelectedUrl () {
        // With nothing selected (0) or after clearContent(), no entry is found and reading the URL
        // throws NullPointerException.
        return getLinkUrl(selectedLink);
     }
     
     /**
      * Ссылка для ссылки с указанным индексом
      * @param Индекс ссылки (начинается с 1)
      * @return
      */
     private String getLinkUrl(int linkIndex) {
            Object linkData[] = (Object[]) links.get(new Integer(linkIndex));
            return (String)linkData[1];
    }

     /**
      * Any positive change picks the large font, anything else the small one; medium is never
      * chosen. Drawing keeps the old graphics font until reset() calls drawHeader().
      */
     public final void switchFontSize(int change){
     int fontSize = Font.SIZE_SMALL;
	 if (font.getSize() + change > font.getSize()) {
		 fontSize = Font.SIZE_LARGE;
	 }
         font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN, fontSize);
         fontHeight = font.getHeight();
    }
    /**
     * Link and text calls throw NullPointerException after this until reset() runs again.
     */
    public final void clearContent () {
        pageText = null;
        links = null;
    }

    /**
     * All key input, including codes made from touch gestures below, goes to commands, which must
     * be set first.
     */
    public final void keyPressed(int keyCode) {
        commands.handleKey(keyCode);
     }

    //Ищет в стеке компоненту по координатам
    private TouchButton findComponentAt (int x, int y) {
        for (int i = 0; i < components.size(); i++) {
           TouchButton c = (TouchButton) components.elementAt(i);
            if (c.contains(x, y)) return c;
        }
        return null;
    }

    //Ищет в хеш таблице ссылку по координатам
    private void selectLinkAt (int x, int y) {
        // Selects the first link under the point and sends KEY_NUM5; following it may release the
        // page, so the loop stops at that hit.
        int index = 1;
        while (index <= linkCount){
            Object linkData[] = (Object[]) links.get(new Integer(index));
            String content = (String)linkData[0];
            int x1 = ((Integer)linkData[2]).intValue();
            int y1 = ((Integer)linkData[3]).intValue();
            int x2 = ((Integer)linkData[4]).intValue();
            int y2 = ((Integer)linkData[5]).intValue();
            if (font.stringWidth(content) + x1 < contentRight) //Ссылка на одной строке
               { if (x >= x1 && x <= x2 && y >= y1 && y <= y1 + fontHeight) { selectedLink = index; keyPressed(KEY_NUM5); return;}}
            else {
                //ССсылка на нескольких строках
                int lineCount = (y2 - y1)/fontHeight + 1;
                // lineCount here counts rows, unlike in highlightLink: y2 - y1 = 24 with
                // fontHeight 12 gives 3, so the last row spans y1 + 24 to y1 + 36. screenWidth - 5
                // equals contentRight.
                if (x >= x1 && x <= (screenWidth-5) && y >= y1 && y <= y1 + fontHeight) //Первая строка
                   {selectedLink = index; keyPressed(KEY_NUM5); return;}
                if (x <= (screenWidth-5) && y <= y1 + fontHeight * (lineCount - 1) && y >= y1 + fontHeight) //Промежуточные строки
                   {selectedLink = index; keyPressed(KEY_NUM5); return;}
                if (x <= x2 && y >= y1 + fontHeight * (lineCount - 1) && y <= y1 + fontHeight * (lineCount)) //Послежняя строка
                   {selectedLink = index; keyPressed(KEY_NUM5); return;}
            }
            index ++;
        }
     }
    
    public final void setTitle(String t) {
        title = t;
    }
    
    private void activateLinkAt (int x, int y) {
        int index = 1;
        while (index <= linkCount){
            Object linkData[] = (Object[]) links.get(new Integer(index));
            String content = (String)linkData[0];
            int x1 = ((Integer)linkData[2]).intValue();
            int y1 = ((Integer)linkData[3]).intValue();
            int x2 = ((Integer)linkData[4]).intValue();
            int y2 = ((Integer)linkData[5]).intValue();
            if (font.stringWidth(content) + x1 < contentRight) //Ссылка на одной строке
              { if (x >= x1 && x <= x2 && y >= y1 && y <= y1 + fontHeight) { highlightLink(index);}}
            else {
                //ССсылка на нескольких строках
                int lineCount = (y2 - y1)/fontHeight + 1;
                if (x >= x1 && x <= screenWidth - 5 && y >= y1 && y <= y1 + fontHeight) //Первая строка
                   {highlightLink(index);}
                if (x <= screenWidth - 5 && y <= y1 + fontHeight * (lineCount - 1) && y >= y1 + fontHeight) //Промежуточные строки
                   {highlightLink(index);}
                if (x <= x2 && y >= y1 + fontHeight * (lineCount - 1) && y <= y1 + fontHeight * (lineCount)) //Послежняя строка
                   {highlightLink(index);}
            }
            index ++;
        }
    }
     
    /**
     * A button hit does not stop the header and link checks; the press point is kept so
     * pointerReleased can measure the drag.
     */
    public final void pointerPressed(int x, int y) {
       //Сначала проверка не нажат ли контрол
       TouchButton btn = findComponentAt(x, y);
       if (btn != null) handler.onButton(btn);
       if (y < headerHeight &&  x >= screenWidth - Main.closeImg.getWidth() - Main.minimazeImg.getWidth() && x < screenWidth -  Main.closeImg.getWidth()) {
           commands.handleKey(-6); //Кнопка сворачивания
       }
       pressX = x;
       pressY = y;
       activateLinkAt(x,y);
    }

    /**
     * Навигация на тачскрин-устройствах.
     * 
     * Если палец попал в нижнее меню, то листание и выбор не осуществляются.
     * 
     * Если курсор сдвинулся по экрану вверх/вниз более чем на 15 пикселей, то страница листается,
     * влево/вправо более чем на 10 пикселей - тоже.
     * 
     * Если курсор не сдвинулся, выбирается ссылка под ним.
     */

    public final void pointerReleased(int x, int y) {
        // Closing waits for the release, so the screen shown next does not get it.
        if (y < headerHeight &&  x >= screenWidth - Main.closeImg.getWidth()) {
            commands.handleKey(-7); //Кнопка закрытия
            return;
        }

        // Releases over the footer are ignored, so lifting a finger on a button never becomes a
        // swipe or a link selection.
        if (y < getHeight() - footerHeight) { //ИЗБЕГАНИЕ НАЖАТИЙ НА ЭЛЕМЕНТЫ МЕНЮ ПРИ ПЕРЕМОТКЕ, чтобы при нажатии на них происходило только их выделение

            // Vertical drags over 15 pixels and horizontal ones over 10 become key codes; both can
            // fire on one release.
            if (( y - pressY) > 15) {
                keyPressed(-1);
            } else {
                if ((pressY - y) > 15) {
                    keyPressed(-2);
                }
            }
            if ((x - pressX) > 10) {
                keyPressed(-4);
            } else {
                if ((pressX - x) > 10) {
                    keyPressed(-3);
                }
            }
            // selectLinkAt runs only when release and press points match exactly.
            if ((pressX == x) && (pressY == y)) { //Если не выполняется не одно из условий выше
               selectLinkAt(x, y);
            }
        }

     }
}
