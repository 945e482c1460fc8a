/*
 * Renders a fixed test chart as a PNG in memory and streams it as the servlet response.
 * writeToResponse paints a white background with two light gray bands, draws three grid lines, the
 * axes and hourly tick marks, and redraws the axes on top. It then plots two hardcoded series as
 * stepped paths scaled to the tallest value, and encodes the image with ImageIO. The static
 * constants hold the geometry that every drawing step shares. initGraphicsEnvironment separately
 * creates a graphics context on a throwaway image of the same size.
 */
package com.mitevik.lui.servlet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A page that displays a test image for graphical display testing.
 */
public class GraphicsDisplayTestServlet extends LUIServletBase
{
	private static final BasicStroke AXIS_STROKE= new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final BasicStroke LINE_STROKE= new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final BasicStroke TICK_MARK_STROKE= new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final BasicStroke EMPHASIZED_TICK_MARK_STROKE= new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final double MINIMUM_INTERVAL_WIDTH= 4.0;
	private static final double PLATEAU_FACTOR= 0.75;

	private static final double XAXIS_OFFSET= 5.0;
	private static final double YAXIS_OFFSET= 5.0;

	public static final double IMG_WIDTH= 505.0;
	public static final double MAX_INTERVAL_COUNT= 125.0;

	public static final double IMG_HEIGHT= 400.0;
	private static final double XPOS_START= XAXIS_OFFSET;
	private static final double XPOS_END= IMG_WIDTH;
	private static final double TICK_MARK_LEN= 10.0;
	public static final double MINIMUM_Y_AXIS_LENGTH= 20.0;

	private static final double MINIMUM_TICK_STEP= 4.0;

	private static final Color LIGHT_GRAY= new Color(235,235,235);

	public GraphicsDisplayTestServlet()
	{
		super(false,true);
	}

	@Override
	protected void writeToResponse(final HttpServletRequest request,final HttpServletResponse response) throws UnableToWriteServletResponseException
	{
		response.setHeader("content-type","image/png");
		response.setHeader("content-encoding","binary");

		// TYPE_INT_RGB has no alpha and its pixels start black, so the white fill below is what
		// gives the image its background.
		final BufferedImage image= new BufferedImage((int)IMG_WIDTH,(int)IMG_HEIGHT,BufferedImage.TYPE_INT_RGB);
		final Graphics2D g= image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		//fill white
		g.setColor(Color.white);
		g.fill(new Rectangle(0,0,(int)IMG_WIDTH,(int)IMG_HEIGHT));

		//fill light grey
		g.setColor(LIGHT_GRAY);
		// The int cast applies before the division, so the band spans 395/4 = 98 (integer
		// division) and sits at y=98; the next band starts at 1185/4 = 296.
		g.fill(new Rectangle((int)XPOS_START,(int)(IMG_HEIGHT-YAXIS_OFFSET)/4,(int)IMG_WIDTH,(int)(IMG_HEIGHT-YAXIS_OFFSET)/4));
		g.fill(new Rectangle((int)XPOS_START,(int)(IMG_HEIGHT-YAXIS_OFFSET)*3/4,(int)IMG_WIDTH,(int)(IMG_HEIGHT-YAXIS_OFFSET)/4));

		final Line2D.Double line= new Line2D.Double();

		//horizontal grid lines 1/2 pt wide
		g.setColor(Color.black);
		g.setStroke(TICK_MARK_STROKE);
		line.setLine(XPOS_START,(IMG_HEIGHT-YAXIS_OFFSET)/2,XPOS_END,(IMG_HEIGHT-YAXIS_OFFSET)/2);
		g.draw(line);
		line.setLine(XPOS_START,(IMG_HEIGHT-YAXIS_OFFSET)/4,XPOS_END,(IMG_HEIGHT-YAXIS_OFFSET)/4);
		g.draw(line);
		line.setLine(XPOS_START,(IMG_HEIGHT-YAXIS_OFFSET)*3/4,XPOS_END,(IMG_HEIGHT-YAXIS_OFFSET)*3/4);
		g.draw(line);

		//axes are 1.5pt wide
		g.setStroke(AXIS_STROKE);
		line.setLine(XAXIS_OFFSET,0.0,XAXIS_OFFSET,IMG_HEIGHT-YAXIS_OFFSET);
		g.draw(line);
		line.setLine(XAXIS_OFFSET,IMG_HEIGHT-YAXIS_OFFSET,XPOS_END,IMG_HEIGHT-YAXIS_OFFSET);
		g.draw(line);

		double[][] values= new double[][]{
				{0.0,100.0,150.0,170.0,180.0,185.0},
				{50.0,150.0,200.0,210.0,230.0,285.0}
		};
		// Each data index gets an equal horizontal slot: (505-5)/6 ≈ 83.3 pixels here, so the
		// doubling loop below does not run.
		final double slotWidth= (XPOS_END-XAXIS_OFFSET) / values[0].length;
		double tickStep= slotWidth;
		while(tickStep <= MINIMUM_TICK_STEP)
		{
			tickStep= tickStep * 2.0;
		}

		//x tick marks on bottom only
		double tickX= XAXIS_OFFSET;
		// Ticks start at the current hour with minutes zeroed and advance one hour per step,
		// continuing a step past the right edge.
		final GregorianCalendar calendar= new GregorianCalendar();
		calendar.set(java.util.Calendar.MINUTE,0);
		while(tickX < (XPOS_END + tickStep))
		{
			//if midnight or noon draw dark
			if(calendar.get(java.util.Calendar.HOUR) == 0)
			{
				g.setStroke(EMPHASIZED_TICK_MARK_STROKE);
			}
			//if midnight draw 1.5x as long for emphasis
			if(calendar.get(java.util.Calendar.HOUR_OF_DAY) == 0)
			{
				line.setLine(tickX,IMG_HEIGHT,tickX,IMG_HEIGHT-1.5*TICK_MARK_LEN);
			}
			else
			{
				line.setLine(tickX,IMG_HEIGHT,tickX,IMG_HEIGHT-TICK_MARK_LEN);
			}
			g.draw(line);
			//if midnight or noon stop drawing dark
			if(calendar.get(java.util.Calendar.HOUR) == 0)
			{
				// Restores the thin stroke so that only the emphasized tick uses the thick one.
				g.setStroke(TICK_MARK_STROKE);
			}
			tickX+=tickStep;
			//noinspection MagicConstant
			calendar.add(java.util.Calendar.HOUR_OF_DAY,1);
		}

		//axes on top
		g.setStroke(AXIS_STROKE);
		// Drawn again so the grid lines and tick marks do not cover the axes.
		line.setLine(XAXIS_OFFSET,0.0,XAXIS_OFFSET,IMG_HEIGHT-YAXIS_OFFSET);
		g.draw(line);
		line.setLine(XAXIS_OFFSET,IMG_HEIGHT-YAXIS_OFFSET,XPOS_END,IMG_HEIGHT-YAXIS_OFFSET);
		g.draw(line);

		g.setStroke(LINE_STROKE);

		GeneralPath[] generalPaths= new GeneralPath[values.length];
		int count= 0;
		while(count < generalPaths.length)
		{
			generalPaths[count++]= new GeneralPath();
		}


		// Starts the maximum at 20 so the scale has a floor even when all values are small.
		double max= YAXIS_OFFSET * 4;
		for(double[] value: values)
		{
			for(double aRet: value)
			{
				if(aRet > max)
				{
					max= aRet;
				}
			}
		}

		if(max > MINIMUM_Y_AXIS_LENGTH)
		{
			// Adds 20% headroom: 285 becomes 342, giving a scale of 395/342 ≈ 1.155, so 285 plots
			// at y ≈ 65.8.
			max+= max / 5.0;
		}

		double x= XAXIS_OFFSET;
		// The plateau covers 75% of the slot (62.5 pixels), centered by a margin of about 10.4
		// pixels on each side.
		final double plateauX= slotWidth * PLATEAU_FACTOR;
		final double startPlateauX= (slotWidth - plateauX) / 2.0;
		final double scale= (IMG_HEIGHT - YAXIS_OFFSET) / max;
		// Stays true only for the first slot, so each path opens with moveTo; later slots use
		// lineTo, which joins the previous plateau's end to the next plateau's start.
		boolean move= true;
		if(values.length > 0)
		{
			for(int a= 0;a < values[0].length;a++)
			{
				for(int series= 0;series < values.length;series++)
				{
					final double y= IMG_HEIGHT - YAXIS_OFFSET - (values[series][a] * scale);
					if(move)
					{
						//move to start of plateau
						generalPaths[series].moveTo((float)(x + startPlateauX),(float)y);
					}
					else
					{
						//drop down to start of plateau
						generalPaths[series].lineTo((float)(x + startPlateauX),(float)y);
					}
					//draw plateau of our slot
					generalPaths[series].lineTo((float)(x + startPlateauX + plateauX),(float)y);
				}
				move= false;
				x+= slotWidth;
			}
		}

		for(int a= 0;a < values.length;a++)
		{
			// Even-indexed series are drawn in blue and odd-indexed ones in red.
			g.setColor(a % 2 == 0? Color.BLUE: Color.RED);
			g.draw(generalPaths[a]);
		}


		try
		{
			final OutputStream os= response.getOutputStream();
			ImageIO.write(image,"png",os);
			os.flush();
		}
		catch(IOException e)
		{
			// Wraps the I/O failure so the caller sees the servlet's own exception type.
			throw new UnableToWriteServletResponseException("Unable to display graphics test page",e);
		}
	}

	/**
	 * Initialize the graphics environment by creating a graphics context.
	 */
	public static void initGraphicsEnvironment()
	{
		final BufferedImage image= new BufferedImage((int)IMG_WIDTH,(int)IMG_HEIGHT,BufferedImage.TYPE_INT_RGB);
		// The returned context is not kept; creating it is the method's only effect.
		image.createGraphics();
	}
}
