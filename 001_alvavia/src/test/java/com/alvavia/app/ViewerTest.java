/*
 * Starts the whole application once through Application.main, and all tests share the resulting
 * window and chart panel. The tests check the channel map and the properties and build info loaded
 * at start. They also check the markers a hover puts on both subplots and their removal, and the
 * About dialog's labels under the shipped and the changed properties. A hover is simulated by
 * painting the chart on the event thread and sending a mouse-move event to the centre of a painted
 * item.
 */
package com.alvavia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The viewer as its start builds it: window, channel hover markers and the About dialog.
 */
class ViewerTest {
    private static AirViewer viewer;
    private static ChartPanel chartPanel;

    @BeforeAll
    static void start() throws Exception {
        Application.main(new String[0]);
        // main only queues the window's creation. Each empty invokeAndWait waits until the queued
        // event-thread work has run, for at most 100 rounds. If the window never shows, viewer
        // stays null and setup fails on the next line.
        for(int i=0; i<100 && viewer==null; i++) {
            SwingUtilities.invokeAndWait(() -> {});
            for(Frame f : Frame.getFrames()) {
                if(f instanceof AirViewer && f.isShowing()) viewer = (AirViewer) f;
            }
        }
        chartPanel = (ChartPanel) viewer.getContentPane();
    }

    @Test
    void startOpensTheViewerWithItsChannelPlanAndSettings() {
        assertEquals("AirView", viewer.getTitle());
        assertEquals(14, viewer.getChannelDefinitionsMap().size());
        // This is channel 6's key, and the Hz value confirms that the key maps to the right
        // Channel.
        assertEquals(2437000000L, viewer.getChannelDefinitionsMap().get(2437.0).getCenterFrequencyHz());
        assertEquals(2484000000L, viewer.getChannelDefinitionsMap().get(2484.0).getCenterFrequencyHz());
        assertEquals("1", System.getProperty("app.version"));
        // The pattern expects version 1, a word without spaces, and a timestamp of eight digits, a
        // dash and six digits with trailing text. The second argument prints the actual text on
        // failure.
        assertTrue(Application.BUILD_INFO.toString().matches("1 / \\S+ / \\d{8}-\\d{6}\\S+"), Application.BUILD_INFO.toString());
    }

    @Test
    void hoveringAChannelMarksItsBandOnBothPlotsUntilTheTimeout() throws Exception {
        // Subplots come back in the order they were added: the channel plot, then the overlap
        // plot.
        List<XYPlot> plots = ((CombinedDomainXYPlot) chartPanel.getChart().getPlot()).getSubplots();
        hover("Channel 6 : 2437.0 MHz");
        for(XYPlot plot : plots) {
            Collection<?> markers = plot.getDomainMarkers(Layer.FOREGROUND);
            // get() throws and fails the test when a plot lacks the marker. Channel 6's band is
            // 2437 ± 10 MHz.
            IntervalMarker band = (IntervalMarker) markers.stream().filter(m -> m instanceof IntervalMarker).findFirst().get();
            ValueMarker center = (ValueMarker) markers.stream().filter(m -> m instanceof ValueMarker).findFirst().get();
            assertEquals(2427.0, band.getStartValue(), 1e-9);
            assertEquals(2447.0, band.getEndValue(), 1e-9);
            assertEquals(2437.0, center.getValue(), 1e-9);
        }
        // The timer clears them 3 to 6 s after the last move.
        long until = System.currentTimeMillis()+8000;
        // Polls every 200 ms for up to 8 s, which is beyond the 6 s bound.
        while(!markersCleared(plots) && System.currentTimeMillis()<until) {
            Thread.sleep(200);
        }
        assertTrue(markersCleared(plots));

        // An item without a tooltip clears the markers at once.
        hover("Channel 1 : 2412.0 MHz");
        // Channel 1 puts markers back first, so the clearing after hover(null) cannot come from
        // the timer.
        assertTrue(!markersCleared(plots));
        // null selects an item with no tooltip, such as an overlap step, because that renderer has
        // no tooltip generator.
        hover(null);
        assertTrue(markersCleared(plots));
    }

    @Test
    void helpAboutShowsVersionBuildInfoAndUrl() throws Exception {
        AbstractButton aboutItem = (AbstractButton) find(viewer.getJMenuBar(), "aboutMenuItem");
        // This uses invokeLater rather than invokeAndWait. The modal dialog's setVisible blocks
        // inside the click until the dialog closes, which would stall this thread.
        SwingUtilities.invokeLater(aboutItem::doClick);
        AboutDialog dialog = null;
        // Polls up to 100 times at 50 ms intervals, about 5 s in all.
        for(int i=0; i<100 && dialog==null; i++) {
            Thread.sleep(50);
            for(Window w : Window.getWindows()) {
                if(w instanceof AboutDialog && w.isShowing()) dialog = (AboutDialog) w;
            }
        }
        assertNotNull(dialog);
        assertEquals("About AirView", dialog.getTitle());
        assertEquals("Version: 1.0", label(dialog, "versionLabel"));
        assertEquals("Build Info: "+Application.BUILD_INFO, label(dialog, "buildInfoLabel"));
        assertTrue(label(dialog, "urlLabel").contains(">http://www.vendor.example<"));
        AbstractButton close = (AbstractButton) find(dialog, "okButton");
        // Waits until the click has run, so the dialog is already disposed when the check follows.
        SwingUtilities.invokeAndWait(close::doClick);
        assertTrue(!dialog.isDisplayable());

        // Empty minor version and release parts are left out; a release is added after a space.
        String minor = System.getProperty("app.minorVersion");
        // The values are restored in finally because system properties last for the whole JVM and
        // other tests read them.
        try {
            System.setProperty("app.minorVersion", "");
            System.setProperty("app.release", "beta");
            AboutDialog[] other = new AboutDialog[1];
            // The dialog is non-modal, so construction returns and the labels can be read. It is
            // built on the event thread like the other Swing work here.
            SwingUtilities.invokeAndWait(() -> other[0] = new AboutDialog(viewer, false));
            assertEquals("Version: 1 beta", label(other[0], "versionLabel"));
            other[0].dispose();
        } finally {
            System.setProperty("app.minorVersion", minor);
            System.setProperty("app.release", "");
        }
    }

    /**
     * A plot that never had foreground domain markers returns null, which also counts as cleared.
     */
    private static boolean markersCleared(List<XYPlot> plots) {
        for(XYPlot plot : plots) {
            Collection<?> markers = plot.getDomainMarkers(Layer.FOREGROUND);
            if(markers!=null && !markers.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Moves the mouse over the first painted item with this tooltip (null: an item without one).
     */
    private static void hover(String toolTip) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Painting fills the rendering info's entity collection with the current item areas.
            // Without it there may be no entities to find.
            chartPanel.paintImmediately(chartPanel.getBounds());
            List<ChartEntity> entities = new ArrayList<ChartEntity>();
            for(Object e : chartPanel.getChartRenderingInfo().getEntityCollection().getEntities()) {
                entities.add((ChartEntity) e);
            }
            ChartEntity entity = entities.stream()
                    .filter(e -> e instanceof XYItemEntity)
                    .filter(e -> toolTip==null ? e.getToolTipText()==null : toolTip.equals(e.getToolTipText()))
                    .findFirst().get();
            Rectangle r = entity.getArea().getBounds();
            // The ChartPanel passes the move on to its chart mouse listeners, the hover listener
            // among them.
            chartPanel.dispatchEvent(new MouseEvent(chartPanel, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0,
                    (int) r.getCenterX(), (int) r.getCenterY(), 0, false));
        });
    }

    private static String label(Container c, String name) {
        return ((JLabel) find(c, name)).getText();
    }

    private static Component find(Container c, String name) {
        // A JMenu keeps its items in its popup rather than among its children, so
        // getMenuComponents is used. The search is depth-first and returns null when no component
        // has the name.
        for(Component child : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()) {
            if(name.equals(child.getName())) return child;
            if(child instanceof Container) {
                Component found = find((Container) child, name);
                if(found!=null) return found;
            }
        }
        return null;
    }
}
