/*
 * Shows progress for a long run. start wraps a job in a SwingWorker Task, records it as the
 * current task, shows the frame unless the environment is headless, and runs the job off the Event
 * Dispatch Thread. The job reports through the Task's setters, which forward to the View panel;
 * View posts each change with invokeLater, so the setters can be called from the worker thread.
 * The single button asks the running JMeroX to terminate while the task is running, and disposes
 * the window once the task is done. A Task can also run without a frame, drawing into a View that
 * is not shown in this window.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.function.Consumer;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import Main.JMeroX;

/** Progress window of a standard run. */
public class StartFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final String title;
	private final View view = new View(true);
	private final JButton stopButton = new JButton("Stop");
	private ProgressBar.Task current;

	public static String getVersion() {
		return "1.0.0";
	}

	public StartFrame(String title) {
		super(title);
		this.title = title;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// While a task runs, the button only requests termination and leaves the window open; if
		// that task has no JMeroX, pressing it does nothing. With no task, or after the task is
		// done, the same button closes the window.
		stopButton.addActionListener(e -> {
			if (current != null && !current.isDone()) {
				if (current.jmerox != null)
					current.jmerox.terminateAnalysis();
			} else
				dispose();
		});
		add(view, BorderLayout.CENTER);
		add(stopButton, BorderLayout.SOUTH);
		setSize(480, 320);
		setLocationRelativeTo(null);
	}

	/** Creates the task for the job, shows the window and executes the task. */
	public ProgressBar.Task start(JMeroX jmerox, Consumer<ProgressBar.Task> job) {
		ProgressBar.Task task = new ProgressBar.Task(this, jmerox, job);
		// The task is recorded before execute, so a Stop pressed at once already finds it.
		current = task;
		// In a headless environment the frame is never shown, but the task still runs.
		if (!GraphicsEnvironment.isHeadless())
			setVisible(true);
		task.execute();
		return task;
	}

	/** Panel with the progress text, bar, counters and elapsed time; updates are thread-safe. */
	static class View extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JTextArea text = new JTextArea(6, 40);
		private final JProgressBar bar = new JProgressBar(0, 100);
		private final JLabel spectra = new JLabel("Spectra: 0");
		private final JLabel candidates = new JLabel("Candidates: 0");
		private final JLabel time = new JLabel("Time: 00:00:00");

		View(boolean showCandidates) {
			super(new BorderLayout());
			text.setEditable(false);
			bar.setStringPainted(true);
			// With false, the candidate label is hidden, but it still exists and still accepts
			// updates.
			candidates.setVisible(showCandidates);
			JPanel info = new JPanel(new GridLayout(0, 1));
			info.add(bar);
			info.add(spectra);
			info.add(candidates);
			info.add(time);
			add(new JScrollPane(text), BorderLayout.CENTER);
			add(info, BorderLayout.SOUTH);
		}

		void setText(String s, long elapsedMillis) {
			SwingUtilities.invokeLater(() -> {
				// Null or empty text keeps the previous message, and an elapsed time of 0 or less
				// keeps the clock unchanged, so a caller can update either one alone.
				if (s != null && !s.isEmpty())
					text.setText(s);
				if (elapsedMillis > 0)
					time.setText("Time: " + JMeroX.longToTime(elapsedMillis));
			});
		}

		void setProgress(int percent) {
			SwingUtilities.invokeLater(() -> bar.setValue(percent));
		}

		void setSpectraCount(int count) {
			SwingUtilities.invokeLater(() -> spectra.setText("Spectra: " + count));
		}

		void setCandidateCount(int count) {
			SwingUtilities.invokeLater(() -> candidates.setText("Candidates: " + count));
		}

		void refresh() {
			SwingUtilities.invokeLater(this::repaint);
		}
	}

	public static class ProgressBar {

		private ProgressBar() {
		}

		/** Runs the job in the background; frame may be null (headless). */
		public static class Task extends SwingWorker<Void, Void> {

			private final StartFrame frame;
			private final JMeroX jmerox;
			private final Consumer<Task> job;
			private final View view;

			public Task(StartFrame frame, JMeroX jmerox, Consumer<Task> job) {
				// With no frame, a new View is created that is not placed in this window, so
				// updates go to a panel that stays hidden unless the caller adds it somewhere.
				this(frame, jmerox, job, frame != null ? frame.view : new View(true));
			}

			/** A task that shows its progress in the given view and runs its own work. */
			Task(View view) {
				// With no frame, JMeroX or job, done() touches no window, and doInBackground
				// returns at once unless it is overridden.
				this(null, null, null, view);
			}

			private Task(StartFrame frame, JMeroX jmerox, Consumer<Task> job, View view) {
				this.frame = frame;
				this.jmerox = jmerox;
				this.job = job;
				this.view = view;
			}

			@Override
			protected Void doInBackground() {
				try {
					// Exceptions from the job are reported here instead of being kept by the
					// worker, so get() on this task returns null rather than throwing.
					if (job != null)
						job.accept(this);
				} catch (Exception e) {
					MessageWindow.showErrorDialog("Error during analysis ", e);
				}
				return null;
			}

			@Override
			protected void done() {
				// SwingWorker runs done on the Event Dispatch Thread, so the frame can be changed
				// directly. The new label is only text; the button chooses between stopping and
				// closing by isDone.
				if (frame != null) {
					frame.setTitle(frame.title + " - finished");
					frame.stopButton.setText("Close");
				}
			}

			public void setText(String text, long elapsedMillis) {
				view.setText(text, elapsedMillis);
			}

			public void setProgressOverride(int percent) {
				// SwingWorker.setProgress throws IllegalArgumentException outside 0 to 100, so the
				// value is clamped first: 130 becomes 100 and -5 becomes 0. The bar is then set
				// directly, not through a property listener.
				int p = Math.max(0, Math.min(100, percent));
				setProgress(p);
				view.setProgress(p);
			}

			public void setSpectraCount(int count) {
				view.setSpectraCount(count);
			}

			/**
			 * This only schedules a repaint; the class does not store any per-thread progress.
			 */
			public void setThreadProgress() {
				view.refresh();
			}

			public void setCandidateCount(int count) {
				view.setCandidateCount(count);
			}
		}
	}
}
