/*
 * A small Swing window with a status label and a progress bar that reports the first-start
 * preparation. The constructor builds and shows it through invokeAndWait, so the fields are set
 * before the constructor returns. status, progress and done each queue their change with
 * invokeLater, so a worker thread can call them without touching Swing directly.
 */
package rennovel.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The graphical progress window of the first-start preparation. Downloads with a known size move
 * the bar; a new status line puts the bar back into its indeterminate state.
 */
public final class SwingProgress implements Progress {
    private JFrame frame;
    private JLabel label;
    private JProgressBar bar;

    public SwingProgress(final String title) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override public void run() {
                frame = new JFrame(title);
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // it is closed when ready, not by a stray click
                label = new JLabel("Preparing the first start...");
                // The range 0 to 1000 lets the bar show tenths of a percent.
                bar = new JProgressBar(0, 1000);
                bar.setIndeterminate(true);
                JPanel panel = new JPanel(new BorderLayout(0, 8));
                panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
                panel.add(label, BorderLayout.NORTH);
                panel.add(bar, BorderLayout.CENTER);
                panel.setPreferredSize(new Dimension(420, 90));
                frame.setContentPane(panel);
                WindowIcon.apply(frame);
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

    @Override
    public void status(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                label.setText(text);
                bar.setIndeterminate(true); // a new step has no known percentage yet
            }
        });
    }

    @Override
    public void progress(final long done, final long total) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                // A total of zero or less means the length is unknown, so the bar keeps moving
                // without a value.
                if (total <= 0L) {
                    bar.setIndeterminate(true);
                } else {
                    bar.setIndeterminate(false);
                    // The value is the fraction scaled to the bar's range: for example, 3,000 of
                    // 4,000 bytes gives 3,000 × 1000 / 4,000 = 750, which is 75 percent.
                    bar.setValue((int) (done * 1000L / total));
                }
            }
        });
    }

    @Override
    public void done() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                // Disposing releases the window once preparation ends.
                frame.dispose();
            }
        });
    }
}
