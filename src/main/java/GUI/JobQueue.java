/*
 * A batch window that collects analysis jobs and runs them in order from one background Task.
 * addJob appends a Job to jobs and a matching row to the list model, so rows and jobs share
 * indices. The Task takes jobs by advancing next, so jobs added during a run are picked up by the
 * same loop. Row updates are handed to the event thread with invokeLater because the Task runs off
 * that thread.
 */
package GUI;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import Main.JMeroX;

/** Batch queue window: runs the queued jobs one after another. */
public class JobQueue extends JFrame {

	private static final long serialVersionUID = 1L;

	private record Job(File[] files, String database, String settings) {
	}

	/**
	 * Copy-on-write lets addJob append while the background Task reads.
	 */
	private final List<Job> jobs = new CopyOnWriteArrayList<>();
	private final DefaultListModel<String> rows = new DefaultListModel<>();
	/**
	 * Progress display handed to every Task of this queue.
	 */
	private final StartFrame.View view = new StartFrame.View(false);
	private final JButton runButton = new JButton("Run");
	/**
	 * Index of the next job to run; it is never reset, so finished or failed jobs do not run again
	 * on a later Run.
	 */
	private int next;
	private Task running;

	public JobQueue() {
		super("Job queue");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		runButton.addActionListener(e -> runAll());
		JPanel south = new JPanel(new BorderLayout());
		south.add(view, BorderLayout.CENTER);
		south.add(runButton, BorderLayout.SOUTH);
		add(new JScrollPane(new JList<>(rows)), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
		setSize(600, 450);
		setLocationRelativeTo(null);
	}

	public void addJob(File[] massFiles, String database, String settingsFile) {
		jobs.add(new Job(massFiles, database, settingsFile));
		// The row text is built now, but the row itself is added later on the event thread.
		String text = row("waiting", jobs.get(jobs.size() - 1));
		SwingUtilities.invokeLater(() -> rows.addElement(text));
	}

	private static String row(String status, Job job) {
		StringBuilder sb = new StringBuilder(status).append(" - ");
		for (File f : job.files())
			sb.append(f.getName()).append(' ');
		return sb.append("| ").append(job.database()).append(" | ").append(job.settings()).toString();
	}

	private void setRow(int index, String status) {
		String text = row(status, jobs.get(index));
		SwingUtilities.invokeLater(() -> rows.set(index, text));
	}

	/** Runs all waiting jobs in a single background task and returns it. */
	public Task runAll() {
		// A call during a run returns the running Task instead of starting a second one.
		if (running == null || running.isDone()) {
			running = new Task(this);
			// The button stays disabled until done() re-enables it.
			runButton.setEnabled(false);
			running.execute();
		}
		return running;
	}

	/** Runs the queue's jobs; queue may be null (headless), then it only carries progress. */
	public static class Task extends StartFrame.ProgressBar.Task {

		private final JobQueue queue;

		public Task(JobQueue queue) {
			// Without a queue, a View that is never shown receives the progress, and
			// doInBackground runs nothing.
			super(queue != null ? queue.view : new StartFrame.View(false));
			this.queue = queue;
		}

		@Override
		protected Void doInBackground() {
			// jobs.size() is read again each round, so jobs queued mid-run are included.
			while (queue != null && queue.next < queue.jobs.size()) {
				// next advances before the job runs, so a failing job is not retried.
				int i = queue.next++;
				Job job = queue.jobs.get(i);
				queue.setRow(i, "running");
				try {
					// MODE_BATCH makes MassDataHandler cast this task to JobQueue.Task when
					// reporting extraction progress.
					JMeroX j = new JMeroX(JMeroX.MODE_BATCH, job.files(), job.database(), job.settings(), false);
					j.initiateAnalysis(this, JMeroX.TYPE_STANDARD);
					queue.setRow(i, "done");
				} catch (Exception e) {
					// A failure marks the row and the loop goes on to the next job.
					queue.setRow(i, "failed");
					MessageWindow.showErrorDialog("Error running job " + (i + 1) + " ", e);
				}
			}
			return null;
		}

		@Override
		protected void done() {
			if (queue != null)
				queue.runButton.setEnabled(true);
		}
	}
}
