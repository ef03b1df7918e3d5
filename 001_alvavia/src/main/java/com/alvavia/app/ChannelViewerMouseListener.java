/*
 * Highlights on a chart the channel under the mouse pointer. When the pointer moves over a chart
 * entity, a frequency key is parsed from the entity's tooltip and looked up in the viewer's
 * channel map. A translucent blue band covering the channel's bandwidth and a yellow line at its
 * center frequency are then placed on the main plot and on each extra plot. The object is also a
 * TimerTask that runs every 3 seconds on its own Timer thread and removes those markers once more
 * than 3 seconds have passed since the last highlight. The marker fields and lastUpdated are
 * shared between the chart's mouse thread and that timer thread.
 */
package com.alvavia.app;

import com.alvavia.device.Channel;
import com.alvavia.util.HzMath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;

public class ChannelViewerMouseListener extends TimerTask implements ChartMouseListener {
    private AirViewer viewer;
    private XYPlot mainPlot;
    private IntervalMarker chRangeMarker;
    private ValueMarker centerFreqMarker;
    /**
     * Time of the most recent highlight; it stays null until the first one, which keeps run() from
     * doing anything before then.
     */
    private Date lastUpdated;
    private XYPlot[] plotsToUpdate;
    /**
     * Keyed by the frequency value parsed from tooltips; Map.get uses Double equality, so the
     * parsed token must equal a key exactly.
     */
    private Map<Double, Channel> channelDefinitionsMap;

    public ChannelViewerMouseListener(AirViewer viewer, XYPlot mainPlot, XYPlot[] plotsToUpdate) {
        this.viewer = viewer;
        this.mainPlot = mainPlot;
        this.plotsToUpdate = plotsToUpdate;
        this.channelDefinitionsMap = viewer.getChannelDefinitionsMap();
        // The constructor starts the schedule: the first run happens immediately and then repeats
        // every 3000 ms on a named, non-daemon timer thread.
        new Timer(getClass().getSimpleName()+".channelViewerTimer").schedule(this, 0, 3000);
    }

    public void run() {
        if(lastUpdated==null) {
            return;
        }
        // For a highlight made at t=10 s, a run at t=12 s leaves the markers and a run at t=13.5 s
        // removes them; with a 3 s period, markers can stay up for almost 6 s.
        if((new Date().getTime()-lastUpdated.getTime()>3000)&&chRangeMarker!=null) {
            mainPlot.removeDomainMarker(chRangeMarker);
            mainPlot.removeDomainMarker(centerFreqMarker);
            if(plotsToUpdate!=null) {
                for(int i=0; i<plotsToUpdate.length; i++) {
                    plotsToUpdate[i].removeDomainMarker(chRangeMarker);
                    plotsToUpdate[i].removeDomainMarker(centerFreqMarker);
                }
            }
        }
    }

    public void chartMouseClicked(ChartMouseEvent mdme) {
    }

    public void chartMouseMoved(ChartMouseEvent mdme) {
        int x = mdme.getTrigger().getX();
        int y = mdme.getTrigger().getY();
        ChartEntity entity = mdme.getEntity();
        if(entity!=null) {
            NumberAxis xAxis = (NumberAxis) mainPlot.getRangeAxis();

            // Clears the previous channel's markers first, so at most one channel is highlighted
            // at a time.
            if(chRangeMarker!=null) {
                mainPlot.removeDomainMarker(chRangeMarker);
                mainPlot.removeDomainMarker(centerFreqMarker);
                if(plotsToUpdate!=null) {
                    for(int i=0; i<plotsToUpdate.length; i++) {
                        plotsToUpdate[i].removeDomainMarker(chRangeMarker);
                        plotsToUpdate[i].removeDomainMarker(centerFreqMarker);
                    }
                }
            }

            String title = entity.getToolTipText();
            if(title==null) {
                return;
            }

            // the fourth token of the tooltip holds the channel's frequency key
            StringTokenizer st = new StringTokenizer(title);
            st.nextToken();
            st.nextToken();
            st.nextToken();

            // NoSuchElementException is raised if the tooltip has fewer than four tokens, and
            // NumberFormatException if the fourth token is not numeric.
            double freq = Double.valueOf(st.nextToken());

            // Map.get returns null when the parsed frequency is not a key in the channel map.
            Channel ch = channelDefinitionsMap.get(freq);

            Double chfreq = HzMath.Hz_TO_MHz(ch.getCenterFrequencyHz());
            Double chsize = HzMath.Hz_TO_MHz(ch.getBandwidthHz());

            // Band edges are the center frequency minus and plus half the bandwidth, e.g. a center
            // of 2437 and a bandwidth of 20 give 2427 to 2447.
            double l1 = chfreq-(chsize/2);
            double l2 = chfreq+(chsize/2);

            chRangeMarker = new IntervalMarker(l1, l2);
            chRangeMarker.setPaint(Color.BLUE);
            chRangeMarker.setAlpha(0.2f);
            centerFreqMarker = new ValueMarker(chfreq, Color.YELLOW, new BasicStroke(1));

            // The foreground layer draws the markers over the plotted data rather than behind it.
            mainPlot.addDomainMarker(chRangeMarker, Layer.FOREGROUND);
            mainPlot.addDomainMarker(centerFreqMarker, Layer.FOREGROUND);
            // The same marker instances are added to every plot, so removing them by reference,
            // here or in run(), clears all the plots together.
            if(plotsToUpdate!=null) {
                for(int i=0; i<plotsToUpdate.length; i++) {
                    plotsToUpdate[i].addDomainMarker(chRangeMarker, Layer.FOREGROUND);
                    plotsToUpdate[i].addDomainMarker(centerFreqMarker, Layer.FOREGROUND);
                }
            }
            // Restarts the 3 second countdown that run() checks before removing the markers.
            lastUpdated = new Date();
        }
    }
}
