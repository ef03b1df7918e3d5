/*
 * Builds the viewer window from a fixed list of fourteen 20 MHz channels. The constructor records
 * each channel in an ordered list and in a map keyed by its centre in MHz, and only then builds
 * the chart, which reads the list once. In the upper plot each channel is a bar whose height is
 * its place in the list, and the lower plot counts the channels covering each whole MHz. A chart
 * mouse listener receives the window and both plots, and a Help menu opens the About dialog.
 */
package com.alvavia.app;

import com.alvavia.device.Channel;
import com.alvavia.util.HzMath;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The viewer's main window: the 2.4 GHz channel plan on a frequency axis in MHz, with the number of
 * channels that overlap at each frequency on a linked plot below it.
 */
public class AirViewer extends JFrame {
    /**
     * Bounds of both the overlap sampling and the shared axis, with room around channel 1's lower
     * edge at 2402 MHz and channel 14's upper edge at 2494 MHz.
     */
    private static final double LOWEST_MHZ = 2390;
    private static final double HIGHEST_MHZ = 2510;

    /**
     * The order sets the channel numbers: index i is channel i+1 in the bar heights and tooltips,
     * so adding channels out of order renumbers them.
     */
    private List<Channel> channels = new ArrayList<Channel>();
    /**
     * Keys are Double MHz values, so a lookup needs the exact value, such as 2437.0. A second
     * channel with the same centre would replace the first here, while both would stay in the
     * list.
     */
    private Map<Double, Channel> channelDefinitionsMap = new TreeMap<Double, Channel>();
    private XYPlot channelPlot;
    private XYPlot overlapPlot;

    public AirViewer() {
        // Channels 1 to 13 are 5 MHz apart from 2412 MHz; channel 14 sits at 2484 MHz.
        for(int i=0; i<13; i++) {
            addChannel(2412+5*i);
        }
        addChannel(2484);
        initComponents();
    }

    /**
     * The key is converted back from the stored Hz, the same conversion the bar series uses for
     * its x values, so a tooltip's frequency text and the map key come from one value.
     */
    private void addChannel(double centerMHz) {
        Channel ch = new Channel(HzMath.MHz_TO_Hz(centerMHz), HzMath.MHz_TO_Hz(20));
        channels.add(ch);
        channelDefinitionsMap.put(HzMath.Hz_TO_MHz(ch.getCenterFrequencyHz()), ch);
    }

    /**
     * The channels keyed by centre frequency in MHz, the key that the chart's tooltips carry.
     */
    public Map<Double, Channel> getChannelDefinitionsMap() {
        return channelDefinitionsMap;
    }

    private void initComponents() {
        String appName = System.getProperty("app.name");
        setTitle(appName == null ? "AirView" : appName);
        // The hover listener's timer thread is not a daemon, so closing the window exits.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        // Each channel is a bar over its band, at the height of its number.
        XYIntervalSeries bands = new XYIntervalSeries("Channels");
        for(int i=0; i<channels.size(); i++) {
            Channel ch = channels.get(i);
            double center = HzMath.Hz_TO_MHz(ch.getCenterFrequencyHz());
            double half = HzMath.Hz_TO_MHz(ch.getBandwidthHz())/2;
            // For channel 6 (i=5) this gives x 2437 over 2427 to 2447 and y 6 over 5.6 to 6.4, so
            // neighbouring rows keep a gap of 0.2.
            bands.add(center, center-half, center+half, i+1, i+0.6, i+1.4);
        }
        XYIntervalSeriesCollection bandsData = new XYIntervalSeriesCollection();
        bandsData.addSeries(bands);
        XYBarRenderer bandsRenderer = new XYBarRenderer();
        // Each bar is drawn over its y interval instead of from zero up to the y value.
        bandsRenderer.setUseYInterval(true);
        bandsRenderer.setShadowVisible(false);
        bandsRenderer.setBarPainter(new StandardXYBarPainter());
        // ChannelViewerMouseListener reads the channel key from the tooltip's fourth word.
        bandsRenderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
            public String generateToolTip(XYDataset dataset, int series, int item) {
                // Items are in list order, so item+1 is the channel number, and the double prints
                // as, for example, 2437.0.
                return "Channel "+(item+1)+" : "+dataset.getXValue(series, item)+" MHz";
            }
        });
        NumberAxis channelAxis = new NumberAxis("Channel");
        channelAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // There is no domain axis here because the combined plot supplies the shared one.
        channelPlot = new XYPlot(bandsData, null, channelAxis, bandsRenderer);

        XYSeries overlap = new XYSeries("Overlapping channels");
        // One sample per MHz with both ends included, which gives 121 points.
        for(double f=LOWEST_MHZ; f<=HIGHEST_MHZ; f++) {
            int count = 0;
            for(Channel ch : channels) {
                // Only frequencies strictly inside a band count. At 2420 MHz channels 1 to 4 count
                // (distances 8, 3, 2 and 7) and channel 5 (distance 12) does not, giving 4. An
                // exact edge, 10 MHz away, is not counted.
                if(Math.abs(f-HzMath.Hz_TO_MHz(ch.getCenterFrequencyHz()))<HzMath.Hz_TO_MHz(ch.getBandwidthHz())/2) {
                    count++;
                }
            }
            overlap.add(f, count);
        }
        NumberAxis overlapAxis = new NumberAxis("Overlap");
        overlapAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        overlapPlot = new XYPlot(new XYSeriesCollection(overlap), null, overlapAxis, new XYStepRenderer());

        NumberAxis frequencyAxis = new NumberAxis("Frequency (MHz)");
        frequencyAxis.setRange(LOWEST_MHZ, HIGHEST_MHZ);
        CombinedDomainXYPlot plot = new CombinedDomainXYPlot(frequencyAxis);
        // Weights 3 and 1 give the channel plot three quarters of the height.
        plot.add(channelPlot, 3);
        plot.add(overlapPlot, 1);

        ChartPanel chartPanel = new ChartPanel(new JFreeChart("2.4 GHz channel plan", JFreeChart.DEFAULT_TITLE_FONT, plot, false));
        // The channel plot is passed apart from the array of other plots, which here holds only
        // the overlap plot.
        chartPanel.addChartMouseListener(new ChannelViewerMouseListener(this, channelPlot, new XYPlot[] { overlapPlot }));
        setContentPane(chartPanel);

        JMenuBar menuBar = new JMenuBar();
        JMenu helpMenu = new JMenu("Help");
        JMenuItem aboutItem = new JMenuItem("About");
        aboutItem.setName("aboutMenuItem");
        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // AirViewer.this is needed because plain this is the listener here. The argument
                // true makes the dialog modal and owned by this window.
                new AboutDialog(AirViewer.this, true).setVisible(true);
            }
        });
        helpMenu.add(aboutItem);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // pack must come first, because centring with a null reference uses the window's current
        // size.
        pack();
        setLocationRelativeTo(null);
    }
}
