/*
 * Shows a fixed-layout, always-on-top about box that draws a classpath logo image as its
 * background and lays white version, edition, build-info and link labels, plus a Close button,
 * over it. The constructor loads the logo before calling initComponents, because the background
 * panel's preferred size and the dialog's size are both read from that image. Label text comes
 * from system properties: app.name for the title, app.url for the link, and app.version,
 * app.minorVersion and app.release for the version line. Closing through the button or the window
 * frame disposes the dialog.
 */
package com.alvavia.app;

import com.alvavia.util.StringUtils;
import com.alvavia.util.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class AboutDialog extends JDialog {
    /**
     * Classpath path resolved against this class when a dialog is constructed; because it is a
     * public static field, changing it affects only dialogs created afterwards.
     */
    public static String logoImageLoc = "/images/about.png";

    private JPanel backgroundPanel;
    private JPanel contentPanel;
    private JLabel versionLabel;
    private JLabel editionLabel;
    private JLabel urlLabel;
    private JPanel buttonsPanel;
    private JButton okButton;
    private JLabel buildInfoLabel;

    private String appUrl;
    /**
     * Background image; initComponents reads it for the panel's preferred size and for the dialog
     * size, so it has to be assigned before initComponents runs.
     */
    private Image companyLogo;

    public AboutDialog(Frame frame, boolean modal) {
        super(frame, modal);
        // A leading slash makes getResource resolve the path from the classpath root rather than
        // from this class's package.
        URL imageUrl = AboutDialog.class.getResource(logoImageLoc);
        ImageIcon icon = new ImageIcon(imageUrl);
        if(icon != null) {
            companyLogo = icon.getImage();
        }
        // Runs after the image is loaded because ImagePanel and setSize both read companyLogo.
        initComponents();
    }

    private void initComponents() {
        // ImagePanel reports the logo's pixel dimensions as its preferred size, so the packed
        // dialog takes its size from the image.
        backgroundPanel = new ImagePanel(companyLogo);
        contentPanel = new JPanel();
        versionLabel = new JLabel();
        editionLabel = new JLabel();
        urlLabel = new JLabel();
        urlLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        buttonsPanel = new JPanel();
        okButton = new JButton();
        buildInfoLabel = new JLabel();

        // The link target can be overridden with the app.url system property; a fixed default is
        // used when the property is unset.
        appUrl = System.getProperty("app.url");
        if(appUrl == null) {
            appUrl = "http://www.vendor.example";
        }

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        String appName = System.getProperty("app.name");
        if(appName == null) {
            appName = "AirView";
        }

        setTitle("About "+appName);
        setAlwaysOnTop(true);
        setIconImage(null);

        Font regularFont = new Font("Verdana", Font.PLAIN, 10);
        Font boldFont = new Font("Verdana", Font.BOLD, 10);

        backgroundPanel.setName("backgroundPanel");
        backgroundPanel.setLayout(new BorderLayout());

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(backgroundPanel, BorderLayout.PAGE_START);

        contentPanel.setName("contentPanel");
        // Transparent so that the logo painted by backgroundPanel shows through behind the labels.
        contentPanel.setOpaque(false);

        versionLabel.setFont(boldFont);
        versionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // Minor version and release are appended only when non-empty, e.g. app.version=2,
        // app.minorVersion=1, app.release=beta gives "Version: 2.1 beta", and with both extras
        // empty gives "Version: 2"; an unset app.version is concatenated as the text "null".
        versionLabel.setText("Version: "+System.getProperty("app.version")+(StringUtils.isEmpty(System.getProperty("app.minorVersion"))?"":("."+System.getProperty("app.minorVersion")))+(StringUtils.isEmpty(System.getProperty("app.release"))?"":(" "+System.getProperty("app.release"))));
        versionLabel.setName("versionLabel");
        versionLabel.setOpaque(false);
        versionLabel.setForeground(Color.WHITE);

        editionLabel.setFont(boldFont);
        editionLabel.setHorizontalAlignment(SwingConstants.LEFT);
        editionLabel.setText("Free Edition");
        editionLabel.setName("editionLabel");
        editionLabel.setOpaque(false);
        editionLabel.setForeground(Color.WHITE);

        urlLabel.setFont(regularFont);
        urlLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // Swing renders the HTML only as a styled link; clicks reach the code through the mouse
        // listener below, not through the anchor.
        urlLabel.setText("<html><a color=white href='"+appUrl+"'>"+appUrl+"</a></html>");
        urlLabel.setName("urlLabel");
        urlLabel.setOpaque(false);
        urlLabel.setForeground(Color.WHITE);
        urlLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent evt) {
                // Defers the click handling to a later turn of the event queue instead of running
                // it inside the mouse event dispatch.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        urlLabelMouseClicked(evt);
                    }
                });
            }
        });

        buttonsPanel.setName("buttonsPanel");
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonsPanel.setOpaque(false);

        okButton.setText("Close");
        okButton.setName("okButton");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(okButton);

        buildInfoLabel.setFont(regularFont);
        buildInfoLabel.setText("Build Info: "+Application.BUILD_INFO);
        buildInfoLabel.setName("buildInfoLabel");
        buildInfoLabel.setOpaque(false);
        buildInfoLabel.setForeground(Color.WHITE);

        GroupLayout layout = new GroupLayout(contentPanel);
        contentPanel.setLayout(layout);
        // Horizontally, the labels form one column starting 85 px from the left edge, each
        // preferring 182 px and allowed to grow, while the buttons panel spans from the left edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addGap(85, 85, 85)
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(versionLabel, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                                .addComponent(editionLabel, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                                .addComponent(buildInfoLabel, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)
                                .addComponent(urlLabel, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE)))
            .addComponent(buttonsPanel, GroupLayout.DEFAULT_SIZE, 182, Short.MAX_VALUE));

        // Vertically, a 150 px top gap places the text below the upper part of the logo; the gap
        // before the buttons can stretch without limit, so any extra height pushes the Close
        // button toward the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addGap(150,150,150)
                      .addComponent(versionLabel)
                      .addGap(2,2,2)
                      .addComponent(editionLabel)
                      .addGap(2,2,2)
                      .addComponent(buildInfoLabel)
                      .addGap(25,25,25)
                      .addComponent(urlLabel)
                      .addGap(13,13,Short.MAX_VALUE)
                      .addComponent(buttonsPanel)
                      .addGap(6,6,6)));

        backgroundPanel.add(contentPanel, BorderLayout.CENTER);

        // Image.getWidth/getHeight return -1 while the size is not yet known; pack() below then
        // sets the final size from the components' preferred sizes.
        setSize(companyLogo.getWidth(this)+2, companyLogo.getHeight(this)-2);
        setResizable(false);

        pack();
        UiUtils.centerComponent(this);
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // Hides the dialog and then releases its native window resources, the same end state as
        // closing the window, because of DISPOSE_ON_CLOSE.
        setVisible(false);
        dispose();
    }

    private void urlLabelMouseClicked(MouseEvent evt) {
    }

    /**
     * Non-opaque panel that paints a fixed image at its top-left corner and sizes itself to that
     * image.
     */
    public class ImagePanel extends JPanel {
        private Image img;

        ImagePanel(Image img) {
            this.img = img;
            setOpaque(false);
        }

        /**
         * The image is drawn first; because the panel is non-opaque, super.paintComponent does not
         * fill the background over it.
         */
        public void paintComponent(Graphics g) {
            g.drawImage(img, 0, 0, this);
            super.paintComponent(g);
        }

        @Override
        public Dimension getPreferredSize() {
            // Uses this panel as the ImageObserver, so a dimension can be -1 if the image is not
            // fully loaded when the layout asks.
            return new Dimension(img.getWidth(this), img.getHeight(this));
        }
    }
}
