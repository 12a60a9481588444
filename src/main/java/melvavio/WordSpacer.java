/*
 * Rewrites the chars of one TextLine in place so that visible gaps between glyphs become explicit
 * word breaks. A space or tab is put in front of a char's text when the char starts far enough
 * past the end of the previous glyph, and a run of five or more real spaces is removed and becomes
 * a tab on the next char. The threshold comes from the PDFBox widths of the current and previous
 * glyph, scaled by the two ratio fields. It also records negative gaps, where a glyph overlaps the
 * one before it, on the preceding list entry.
 */
package melvavio;

import java.util.List;

import org.apache.pdfbox.text.TextPosition;

import melvavio.PdfTables.TextChar;
import melvavio.PdfTables.TextLine;

public final class WordSpacer
{
  private float spaceRatio = 0.5f;
  private float charWidthRatio = 0.3f;

  public void insertWordBreaks(final TextLine line)
  {
    float lastEndX = -1.0f;
    float lastSpaceWidth = -1.0f;
    TextPosition lastPosition = null;
    float lastCharWidth = -1.0f;
    int i = 0;
    List<TextChar> chars = line.chars;
    for (int cnt = chars.size(); i < cnt; i++) {
      final TextChar ch = chars.get(i);
      // Chars with a positive rank are passed over and do not update the tracked previous glyph.
      if (ch.rank > 0) {
        continue;
      }

      // A jump more than 20 units back to the left only resets the previous position, so no break
      // is inserted across it.
      if (lastPosition != null
       && ch.x - lastPosition.getX() < -20.0f) {
        lastPosition = ch.position;
        continue;
      }

      if (ch.filler && (ch.text.equals(" "))) {
        lastEndX = ch.x + ch.width;
      }
      else {
        if (ch.text.equals(" ") && ch.filler == false) {
          int j0 = i;
          TextChar ch2 = null;
          for (int k = i + 1;
            k < cnt;
            ++k)
          {
            ch2 = chars.get(k);// 向后搜索char不为空格的字符
            if (ch2.text.equals(" ") ) {
              continue;
            }

            j0 = k;
            break;
          }

          // a run of more than four spaces becomes a tab
          if (j0 - i > 4) {
            lastPosition = ch2.position;
            lastEndX = lastPosition.getX()
              + lastPosition.getWidth();
            lastSpaceWidth = lastPosition
              .getWidthOfSpace();

            // Removes the spaces from the end backwards so the earlier indexes stay valid; ch2
            // then sits at index i and is not processed again, because the loop moves on.
            for (int k = j0 - 1;
              k >= i;
                k--) {
              chars.remove(k);
            }
            cnt -= (j0 - i);
            ch2.text = ("\t" + ch2.text);
            continue;
          }
        }

        final TextPosition position = ch.position;

        // A font or size change drops the previous char width, so the average restarts from this
        // glyph alone.
        if (lastPosition != null
         && (position.getFont() != lastPosition
           .getFont()
          || position
            .getFontSize() != lastPosition
              .getFontSize()))
        {
          lastCharWidth = -1.0f;
        }

        final float x = position.getX();
        final float charWidth = position
          .getWidth();
        final float spaceWidth = position
          .getWidthOfSpace();

        if( lastPosition!= null ) {
          float gap = x- lastPosition.getX()
            - lastPosition.getWidth();
          if( gap< -2 ) {
            final TextChar ch2
              = chars.get(i- 1);
            ch2.gap= gap;
          }
        }
        // The threshold is the smaller of half the space width (averaged with the previous one
        // when known) and 0.3 of the averaged char width. For example, space width 4, char width 6
        // and a previous end of 100 give delta 2, oneCharWidth 1.8 and nextX 101.8: a char at
        // x=103 gets a space, and one at x=125, more than 20 past, gets a tab. A zero or NaN space
        // width leaves only the char-width limit.
        final float delta = spaceWidth== 0|| Float.isNaN(spaceWidth) 
          ? Float.MAX_VALUE
            : (lastSpaceWidth < 0.0f
             ? spaceWidth * spaceRatio
              : (spaceWidth
               + lastSpaceWidth)
                 / 2.0f
                 * spaceRatio);
        final float avgCharWidth = lastCharWidth < 0.0f
          ? charWidth : 
            (lastCharWidth
           + charWidth)
             / 2.0f;
        final float oneCharWidth = avgCharWidth
           * charWidthRatio;
        float nextX = -Float.MAX_VALUE;

        if (lastEndX != -1.0f) {
          if (oneCharWidth > delta)
            nextX = lastEndX + delta;
          else
            nextX = lastEndX
              + oneCharWidth;
        }
        if (lastPosition != null
         && nextX != -Float.MAX_VALUE
          && nextX < x)
        {
          if (x - nextX > 20.0f) {
            ch.text = ("\t" + ch.text);
          }
          else if (lastPosition.getUnicode() != null
           && !lastPosition.getUnicode().endsWith(" ") )
          {
            ch.text = (" " + ch.text);
          }

        }

        lastEndX = x + charWidth;
        lastPosition = position;
        lastSpaceWidth = spaceWidth;
        lastCharWidth = avgCharWidth;
      }
    }
  }
}
