/*
 * A Swing window lets the user pick a schema from Backup.localDatabaseSchemas, set how many backup
 * files to keep, and write a zip backup of that schema. The constructor builds the widgets, fills
 * the schema list, loads the stored maximum, and only then attaches listeners. BackupCntl holds
 * the current schema as shared state, so each method calls setDbSchema before it queries
 * BackupCntl. The Backup button starts a separate thread. That thread runs connectToDb, which
 * checks the schema and stores the spinner value, and then backupDatabase, which asks for a target
 * file and runs the backup while a progress bar shows.
 */
package com.dravania.backup.ui;

import com.dravania.backup.db.BackupCntl;
import com.dravania.backup.main.Backup;
import com.dravania.backup.util.Logger;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import resource.ResourceCntl;

public class ConfigFrame extends JFrame implements ActionListener {

    private static final long serialVersionUID = 1L;

    public ConfigFrame() {

        initComponents();
        initData();
        initListeners();
    }



    private void initData() {

        try {

            // Any exception while loading the list or the stored maximum is only logged, so the
            // frame still opens, possibly with an empty list.
            jcbSelectDatabase.setModel(new DefaultComboBoxModel(Backup.localDatabaseSchemas.toArray()));

            setMaxBackupSpinnerVal();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }



    private void setMaxBackupSpinnerVal() {

        // Resets to 10 first, so a schema that is not a POSIM database or has no stored value
        // shows the default rather than the previous schema's number.
        maxBackupsSpinner.setValue(10);

        // Concatenating with "" turns a null selection into the text "null" instead of throwing.
        String schema = "" + jcbSelectDatabase.getSelectedItem();

        // Every later BackupCntl call in this method works on the schema set here.
        BackupCntl.setDbSchema(schema);

        try {

            if (BackupCntl.getIsPosimDb()) {

                Integer max = BackupCntl.getMaxBackups();

                // A null maximum leaves the spinner at the default of 10.
                if (max != null)
                    maxBackupsSpinner.setValue(max);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }



    private void initListeners() {

        // Attach action handlers to each component
        btnClose.addActionListener(this);
        btnBackup.addActionListener(this);
        // A change of selection goes through actionPerformed, which reloads the spinner for the
        // newly chosen schema.
        jcbSelectDatabase.addActionListener(this);
    }



    private void initComponents() {

        dialogPane = new JPanel();
        contentPanel = new JPanel();
        lblSelectDatabase = new JLabel();
        jcbSelectDatabase = new JComboBox();
        lblBackups = new JLabel();
        maxBackupsSpinner = new JSpinner();
        progressBar = new JProgressBar();
        buttonBar = new JPanel();
        btnBackup = new JButton();
        btnClose = new JButton();

        CellConstraints cc = new CellConstraints();

        setTitle("POSIM Backup Utility");
        setIconImage(ResourceCntl.getImage(ResourceCntl.Img.ICON));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        dialogPane.setBorder(Borders.DIALOG_BORDER);
        dialogPane.setLayout(new BorderLayout());

        // Three columns hold a 109-dlu label, a gap and a 49-dlu spinner; rows alternate between
        // content and line gaps, so content sits on rows 1, 3, 5 and 7.
        contentPanel.setLayout(new FormLayout(
          new ColumnSpec[] {
            new ColumnSpec(Sizes.dluX(109)),
            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
            new ColumnSpec(Sizes.dluX(49))
          },
          new RowSpec[] {
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.LINE_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC
          }));

        lblSelectDatabase.setText("Select Database:");

        contentPanel.add(lblSelectDatabase, cc.xy(1, 1));
        // The combo box spans all three columns of row 3.
        contentPanel.add(jcbSelectDatabase, cc.xywh(1, 3, 3, 1));

        lblBackups.setText("Max backup files to keep");

        contentPanel.add(lblBackups, cc.xy(1, 5));

        // Starts at 10 with a minimum of 1, no upper bound and a step of 1.
        maxBackupsSpinner.setModel(new SpinnerNumberModel(10, 1, null, 1));

        contentPanel.add(maxBackupsSpinner, cc.xy(3, 5));

        // The bar stays hidden until startBackupAnimation shows it.
        progressBar.setEnabled(false);
        progressBar.setVisible(false);

        contentPanel.add(progressBar, cc.xywh(1, 7, 3, 1));

        dialogPane.add(contentPanel, BorderLayout.CENTER);

        buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        // The leading glue column pushes both buttons to the right edge.
        buttonBar.setLayout(new FormLayout(
          new ColumnSpec[] {
            FormFactory.GLUE_COLSPEC,
            FormFactory.BUTTON_COLSPEC,
            FormFactory.RELATED_GAP_COLSPEC,
            FormFactory.BUTTON_COLSPEC
          },
          RowSpec.decodeSpecs("pref")));

        btnBackup.setText("Backup");

        buttonBar.add(btnBackup, cc.xy(2, 1));

        btnClose.setText("Close");

        buttonBar.add(btnClose, cc.xy(4, 1));

        dialogPane.add(buttonBar, BorderLayout.SOUTH);

        contentPane.add(dialogPane, BorderLayout.CENTER);
        pack();
        // No owner is passed to this frame, so getOwner is null and the window is centred on
        // screen.
        setLocationRelativeTo(getOwner());
    }

    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel lblSelectDatabase;
    private JComboBox jcbSelectDatabase;
    private JLabel lblBackups;
    private JSpinner maxBackupsSpinner;
    private JProgressBar progressBar;
    private JPanel buttonBar;
    private JButton btnBackup;
    private JButton btnClose;

    /**
     * This method is triggered when an associated button is clicked or the
     * database selection changes
     *
     * @param e the event object holding information on which component fired it
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Identifies the source by reference against the three components registered in
        // initListeners.
        Object source = e.getSource(); // Get the object responsible for this
        // event

        if (source == btnClose) {
            this.dispose(); // Dispose the connect frame
        } else if (source == btnBackup) // Backup button clicked

        {
            // Perform backup in a new thread to prevent
            // GUI blocking during the operation

            Thread t = new Thread() {

                @Override
                public void run() {
                    connectToDb();
                }
            };

            // The backup runs off the event thread, so the window keeps repainting while the
            // progress bar runs.
            t.start();
        } else if (source == jcbSelectDatabase) {
            // Reloads the stored maximum for the newly selected schema.
            setMaxBackupSpinnerVal();

        }
    }



    private void connectToDb() {

        // The value is null when nothing is selected, and the check below then stops.
        String schema = (String) jcbSelectDatabase.getSelectedItem(); // Get the
        // selected
        // database
        // Dont connect if no db selected
        if (schema == null || schema.equals("")) {
            Logger.debug("No schema selected");
            return; // No value selected
        }

        Logger.debug("Selected schema: " + schema);

        BackupCntl.setDbSchema(schema);

        /**
         * Test the database connection and ensure it is a POSIM database
         */
        Logger.debug("Testing Schema: " + schema);

        try {
            // Reading the database date serves as a connection test; any failure jumps to the
            // catch, which shows an error and stops.
            Logger.debug(BackupCntl.getCurrentDbDate());

            boolean isPosim = BackupCntl.getIsPosimDb();

            Logger.debug(isPosim);

            // A reachable schema that is not a POSIM database shows a message, and no backup is
            // made.
            if (!isPosim) {
                JOptionPane.showMessageDialog(this, schema.toUpperCase()
                  + " does not appear to be a POSIM database");
                return;
            }

        } catch (Exception e) {
            Logger.error("Unable to connect to schema " + schema + ": " + e.getMessage());
            Logger.error(e);

            JOptionPane.showMessageDialog(this, "Unable to connect to database: " + schema.toUpperCase());
            return;
        }

        try {
            // A failure to store the maximum is only logged, and the backup still proceeds.
            BackupCntl.setMaxBackups(Integer.parseInt(maxBackupsSpinner.getValue().toString()));
        } catch (Exception ex) {
            Logger.error(ex);
        }

        backupDatabase(schema);
    }



    private boolean backupDatabase(String schema) {

        // The dialog proposes this default name with ".zip" added.
        String fileName = BackupCntl.getDefaultBackupFileName(schema);

        FileDialog fd = new FileDialog(Backup.mainFrame, "Save Backup File", FileDialog.SAVE);

        fd.setFile(fileName + ".zip");

        // Set last saved path if available otherwise put in current dir.
        String lastPath = BackupCntl.getLastBackupPath();

        // Without a saved path, the dialog opens in the process's current directory.
        if (lastPath != null) {
            fd.setDirectory(lastPath);
        } else {
            fd.setDirectory(".");
        }

        fd.setVisible(true);

        // A null file name means the user cancelled the dialog.
        if (fd.getFile() == null) {
            Logger.debug("canceled");

            // cancelled
            return false;
        }

        String filename = fd.getDirectory() + File.separator + fd.getFile();

        // set applications last backup path
        Backup.backupLocation = fd.getDirectory() + File.separator;

        Logger.debug(filename);

        // Strips any extension from the file name but not from folder names. For example, "/h/"
        // plus "db.bak" gives "/h//db.bak", which is cut to "/h//db" and saved as db.zip. A name
        // with no dot gives -1, which is below the separator index, so nothing is cut.
        int indexOfDot = filename.lastIndexOf(".");

        if (indexOfDot < filename.lastIndexOf(File.separator))
            indexOfDot = filename.length();

        filename = filename.substring(0, indexOfDot);

        File backupFile = new File(filename + ".zip");

        // Do some file checking
        try {
            Logger.debug("Create new file: " + backupFile.getName());
            // createNewFile returns false when the file already exists; the existing file is then
            // used and overwritten by the backup.
            Logger.debug("Success: " + backupFile.createNewFile());
            Logger.debug("File is writable: " + backupFile.canWrite());
            Logger.debug("File Exists: " + backupFile.exists());

            // An unwritable target shows a message on the main frame, if one exists, and aborts
            // before any backup work starts.
            if (!backupFile.canWrite()) {

                String msg = "Unable to write to file: " + backupFile.getName();

                if (Backup.mainFrame != null)
                    JOptionPane.showMessageDialog(Backup.mainFrame, msg);

                Logger.error(msg);

                return false;
            }
        } catch (Exception e) {
            // An exception during these checks is only logged, and the backup still runs.
            Logger.error(e);
        }

        // The buttons are hidden for the whole backup, so neither a second backup nor a close can
        // start until stopBackupAnimation runs.
        startBackupAnimation();

        // run the backup
        boolean success = BackupCntl.backupDatabaseToFile(backupFile, schema);

        stopBackupAnimation();

        // show success message
        if (success) {

            JOptionPane.showMessageDialog(Backup.mainFrame, "Backup Successful", "POSIM Backup", // title
              JOptionPane.INFORMATION_MESSAGE);
        }

        // The result reports only that a writable file was chosen, not whether the backup itself
        // succeeded; connectToDb ignores it.
        return true;
    }



    /**
     * Disables and hides the inputs and buttons, and shows an indeterminate progress bar, because
     * the backup gives no progress count.
     */
    private void startBackupAnimation() {

        btnBackup.setEnabled(false);
        btnClose.setEnabled(false);
        btnBackup.setVisible(false);
        btnClose.setVisible(false);
        jcbSelectDatabase.setEnabled(false);
        lblSelectDatabase.setEnabled(false);
        lblBackups.setEnabled(false);
        maxBackupsSpinner.setEnabled(false);

        progressBar.setEnabled(true);
        progressBar.setIndeterminate(true);
        progressBar.setVisible(true);
    }



    /**
     * Reverses startBackupAnimation so the frame is usable again after the backup returns.
     */
    private void stopBackupAnimation() {

        progressBar.setVisible(false);
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(false);
        maxBackupsSpinner.setEnabled(true);

        btnBackup.setEnabled(true);
        btnClose.setEnabled(true);
        btnBackup.setVisible(true);
        btnClose.setVisible(true);
        jcbSelectDatabase.setEnabled(true);
        lblSelectDatabase.setEnabled(true);
        lblBackups.setEnabled(true);
    }
}
