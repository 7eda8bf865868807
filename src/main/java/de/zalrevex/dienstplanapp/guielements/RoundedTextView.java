/*
 * Draws a colored background shape behind a TextView's text. Rounded or square corners are chosen
 * by oben and unten, and in the one-sided cases anteil sets a partial fill. The shape is painted
 * in onDraw before the superclass draws the text, so the text sits on top.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundedTextView extends TextView {
  /**
   * Percent values meant for anteil; only values strictly between 0 and 100 change the drawing.
   */
  public static final int VOLL=100;
  public static final int HALB=50;
  public static final int DREIVIERTEL=75;
  public static final int VIERTEL=25;
  private boolean oben = false;
  private boolean unten = false;
  private int color = 0;
  /**
   * The value -1 leaves start at 0, so the shape spans the full capped height.
   */
  private int anteil = -1;
  private Paint p = null;

  public RoundedTextView(Context context,int color) {
    super(context);
    this.color = color;
    init();
  }

  public RoundedTextView(Context context, AttributeSet attrs, boolean oben, boolean unten, int anteil, int color) {
    super(context, attrs);
    this.oben = oben;
    this.unten = unten;
    this.color = color;
    this.anteil = anteil;
    init();
  }

  public RoundedTextView(Context context,boolean oben, boolean unten, int anteil, int color){
    super(context);
    this.oben = oben;
    this.unten = unten;
    this.color = color;
    this.anteil = anteil;
    init();
  }
  
  public RoundedTextView(Context context,boolean oben, boolean unten,int color){
    super(context);
    this.oben = oben;
    this.unten = unten;
    this.color = color;
    init();
  }  


  private void drawSave(Canvas canvas){
    if (p==null){
      this.p = this.getPaint();
    }
    p.setColor(color);
    int height = getHeight();
    // The shape height is capped at 50 pixels, matching the minimum height set in init, so a
    // taller view gets the shape only in its top 50 pixels.
    if (height>50){
      height = 50;
    }
    int start = 0;
    int width = getWidth();
    if (anteil>0 && anteil<100){
      // For example, HALB with a 50-pixel height gives a start of 25.
      start = anteil*height/100;
    }
    Rect rect;
    RectF rectF;

    if (oben && !unten){
      //drawing rounded corner top, make bottom corners squared
       rect = new Rect(0, height-10, width,height);
      // A square strip over the bottom 10 pixels hides the lower rounded corners. The rounded rect
      // then fills from start to the bottom, for example 12..50 for VIERTEL.
      canvas.drawRect(rect,p);
       rect = new Rect(0, start, width,height);
      rectF = new RectF(rect);
      canvas.drawRoundRect(rectF, 10,10, p);
    }
    else if (!oben && unten){
      //drawing rounded corner bottom, make top corners squared
      if (start !=0 && start>10){
         // The square part ends 10 pixels above the rounded rect's lower edge, so only the bottom
         // corners stay round; for example, HALB squares 0..15 and rounds 0..25. Both cases with
         // oben equal to unten ignore anteil.
         rect = new Rect(0, 0, width, start-10);
      }
      else {
         rect = new Rect(0, 0, width, height-10);
      }
      canvas.drawRect(rect,p);
      if (start!=0){
         rect = new Rect(0, 0, width, start);
      }
      else {
         rect = new Rect(0, 0, width, height);
      }
      rectF = new RectF(rect);

      canvas.drawRoundRect(rectF, 10,10, p);
    }
    else if (oben && unten) {
      //make all corners rounded
       rect = new Rect(0, 0, width, height);
      rectF = new RectF(rect);
      canvas.drawRoundRect(rectF, 10,10, p);
    }
    else if (!oben && !unten) {
      //make all corners squared
       rect = new Rect(0, 0, width, height);
      canvas.drawRect(rect, p);
    }
  }
  private void init(){
    this.setMinimumHeight(50);
    this.setMinHeight(50);
  }

  @Override
  protected void onDraw(Canvas c){
    drawSave(c);
    super.onDraw(c);
  }
}
