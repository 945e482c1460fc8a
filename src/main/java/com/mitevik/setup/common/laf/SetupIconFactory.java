/*
 * Supplies painted 12 by 12 icons for radio buttons and check boxes, using colors from the Metal
 * theme. Each public getter creates its icon on first call and returns that same instance
 * afterwards. Both icon classes share the color helpers, so the enabled, pressed and selected
 * states look alike. Each icon casts the component it paints to JRadioButton or JCheckBox to read
 * its model, so it must be painted onto that kind of button.
 */
package com.mitevik.setup.common.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SetupIconFactory
{
   private SetupIconFactory()
   {
   }

   public static Icon getRadioButtonIcon()
   {
      if(sRadioButtonIcon == null)
         sRadioButtonIcon = new RadioButtonIcon();

      return sRadioButtonIcon;
   }

   public static Icon getCheckBoxIcon()
   {
      if(sCheckBoxIcon == null)
         sCheckBoxIcon = new CheckBoxIcon();

      return sCheckBoxIcon;
   }

   /**
    * A button that is enabled, pressed and armed gets the disabled fill, which gives it a darker
    * pressed look: holding the mouse on an enabled box shows INNER_DISABLED until release.
    */
   private static Color getInteriorColor(final ButtonModel model)
   {
      if(model.isEnabled())
      {
        if(model.isPressed() && model.isArmed())
           return INNER_DISABLED;
        else
           return INNER_ENABLED;
      }
      else
         return INNER_DISABLED;
   }

   private static Color getSelectedColor(final ButtonModel model)
   {
      return model.isEnabled() ? SELECTED_ENABLED : SELECTED_DISABLED;
   }

   private static class RadioButtonIcon
   implements Icon, UIResource, Serializable
   {
      public void paintIcon(final Component c, final Graphics g, final int x, final int y)
      {
         // Shifts the origin so the drawing below can use fixed coordinates from 0 to 11, and the
         // translate at the end restores the caller's Graphics.
         g.translate(x, y);

         // border
         g.setColor( BORDER_DARK );
         // Dark lines on the upper-left arc and bright lines on the lower-right arc give the ring
         // a sunken look.
         g.drawLine( 4, 0, 7, 0);
         g.drawLine( 8, 1, 9, 1);

         g.setColor(BORDER_BRIGHT);
         g.drawLine(10, 2, 10, 3);
         g.drawLine(11, 4, 11, 7);
         g.drawLine(10, 8, 10, 9);
         g.drawLine(9, 10, 8, 10);
         g.drawLine(7, 11, 4, 11);
         g.drawLine(3, 10, 2, 10);

         g.setColor( BORDER_DARK );
         g.drawLine(1, 9, 1, 8);
         g.drawLine(0, 7, 0, 4);
         g.drawLine(1, 3, 1, 2);
         g.drawLine(2, 1, 3, 1);

         // inner
         final ButtonModel model = ((JRadioButton)c).getModel();
         g.setColor(getInteriorColor(model));
         // Three overlapping rectangles, a wide band, a square and a tall band, approximate a
         // filled disc inside the ring.
         g.fillRect(1, 4, 10, 4);
         g.fillRect(2, 2, 8, 8);
         g.fillRect(4, 1, 4, 10);

         // selected dot
         if(model.isSelected())
         {
            g.setColor(getSelectedColor(model));
            // A crossing 6x4 and 4x6 rectangle form a dot with cut corners.
            g.fillRect(3, 4, 6, 4);
            g.fillRect(4, 3, 4, 6);
         }

         g.translate(-x, -y);
      }

      public int getIconWidth(){ return SIZE; }

      public int getIconHeight(){ return SIZE; }
   }

   private static class CheckBoxIcon
   implements Icon, UIResource, Serializable
   {
      public void paintIcon(final Component c, final Graphics g, final int x, final int y)
      {
         g.translate(x, y);

         // border
         g.setColor(BORDER_DARK);
         g.drawLine( 0, 0, 0, 11);
         g.drawLine( 0, 0, 11, 0);

         g.setColor(BORDER_BRIGHT);
         g.drawLine(11, 1, 11, 11);
         g.drawLine( 1, 11, 11, 11);

         // inner
         final ButtonModel model = ((JCheckBox)c).getModel();
         g.setColor(getInteriorColor(model));
         g.fillRect( 1, 1, 10, 10);

         // selected check
         if(model.isSelected())
         {
            g.setColor(getSelectedColor(model));
            // A 2x4 block forms the short stroke of the check mark, and two parallel diagonals
            // from x=8 down to x=5 form its long stroke.
            g.fillRect(3, 5, 2, 4);
            g.drawLine(8, 3, 5, 6);
            g.drawLine(8, 4, 5, 7);
         }

         g.translate(-x, -y);
      }

      public int getIconWidth(){ return SIZE; }

      public int getIconHeight(){ return SIZE; }
   }

   /**
    * Both icons report this size, and all their drawing stays within coordinates 0 to 11.
    */
   private static final int SIZE = 12;

   private static Icon sRadioButtonIcon;
   private static Icon sCheckBoxIcon;

   /**
    * These colors are read once, when the class initializes, so they come from whichever Metal
    * theme is current at that moment and later theme changes don't alter them.
    */
   private static final Color BORDER_DARK = MetalLookAndFeel.getControlDarkShadow();
   private static final Color BORDER_BRIGHT = MetalLookAndFeel.getControlHighlight();

   private static final Color INNER_ENABLED = MetalLookAndFeel.getWhite();
   private static final Color INNER_DISABLED = MetalLookAndFeel.getControlShadow();

   private static final Color SELECTED_ENABLED = MetalLookAndFeel.getControlDarkShadow();
   private static final Color SELECTED_DISABLED = MetalLookAndFeel.getControlHighlight();
}
