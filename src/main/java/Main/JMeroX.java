/*
 * Runs a cross-link search. Proteins from a FASTA file, or a stored zdb database, are digested
 * into a shared peptide Database, then modified and sorted. Each usable spectrum is handed, once
 * per charge and isotope shift, to a per-mode search task on a thread pool. Those tasks choose
 * candidate peptides by mass and queue DataAnalysis or DecoyAnalysis tasks, which score link
 * positions, write lines to temp files and feed the shared DecoyContainer. After the pool drains,
 * performAnalysisThreads derives FDR cut-offs, ranks results and saves them through ResultHandler.
 * A constructor must set up the temp folder and writers before initiateAnalysis runs.
 */
package Main;

import Central.Candidate;
import Central.Core;
import Central.CoreResult;
import Central.Decoy;
import Central.DecoyContainer;
import Central.InclusionEntry;
import Central.LinkPositions;
import Central.PeptidePosition;
import Central.Result;
import Central.Spectrum;

import FileHandler.FastaHandler;
import FileHandler.FileHandler;
import FileHandler.MassDataHandler;
import FileHandler.ResultHandler;

import GUI.JobQueue;
import GUI.MainMeroXWindow;
import GUI.MessageWindow;
import GUI.StartFrame;
import GUI.UniversalFilter;

import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.ProteaseSite;
import Molecules.Protein;
import Molecules.ProteinSite;

import Sorter.SortResultsScan;
import Sorter.SortSites;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class JMeroX 
{
	/**
	 * Path of the result file as returned by FileHandler.getFileNoExtension. initiateResultFile
	 * appends ".zhrm" to it, and the constructors place the temp directory relative to it.
	 */
	private String dir = "C:/";
	/**
	 * Peptide and protein database read by every search and scoring task. Each entry point
	 * replaces it with a fresh Database, and digestProteins replaces it with a loaded one for zdb
	 * input.
	 */
	private Database db;

	/**
	 * Filled only in QUADRATIC_MODE, after sorting, so index i holds the mass of db.getPeptide(i).
	 * The quadratic scan reads masses from this list instead of asking each peptide.
	 */
	private ArrayList<Double> peptideMasses;
	/**
	 * Log lines gathered during a run. They are saved into the result file by
	 * ResultHandler.saveReport and cleared afterwards.
	 */
	private ArrayList<String> report = new ArrayList<>();
	/**
	 * One toProteinLengthEntry line per digested protein, including cRAP proteins but not decoys.
	 * Standard analyses save it into the result file right after digestion.
	 */
	private ArrayList<String> proteinLengths = new ArrayList<>();

	/**
	 * Maps a spectrum UUID to the temp file holding that spectrum. It is synchronized because
	 * search tasks on several threads register spectra. While results are filtered, an entry is
	 * set to null once its spectrum has been exported, so a spectrum behind several results is
	 * written only once.
	 */
	private Map<UUID, Path> exportSpectra = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Per-run folder that holds spectrum temp files, the two result temp files and the ".lock"
	 * file. It is deleted when the run ends.
	 */
	private Path tempFolder = null;
	/**
	 * Receives one Result line per accepted target candidate, or one mass per candidate for
	 * inclusion lists. It is read back only after the pool has been shut down and the writer
	 * closed.
	 */
	private Path resultTemp = null;
	private PrintWriter resultPw = null;
	/**
	 * Starts with the CoreResult header and then gets the best CoreResult text of each scored
	 * candidate, when core results are included.
	 */
	private Path coreResultTemp = null;
	private PrintWriter coreResultPw = null;

	/**
	 * Created in performAnalysisThreads. The per-spectrum search tasks and the scoring tasks they
	 * spawn are all submitted to this same pool.
	 */
	private ExecutorService executor;
	/**
	 * Futures of every submitted task. Synchronized because search tasks add to it from worker
	 * threads.
	 */
	private List<Future<Double>> executionList;

	private String path = "C:/";
	/**
	 * Set by terminateAnalysis, or when the result file could not be set up. It ends the spectrum
	 * loop and sends the end of performAnalysisThreads down the abort path, which saves what
	 * exists unfiltered.
	 */
	private boolean isTerminated = false;

	/**
	 * Collects target and decoy scores from all tasks: full candidate scores per cross-link type,
	 * and single-peptide scores under type 3. getDecoyAnalysis later turns these into cut-offs and
	 * q-values.
	 */
	private DecoyContainer decoyContainer = new DecoyContainer();

	/**
	 * Decides which class the SwingWorker is cast to for progress output. MODE_BATCH uses
	 * JobQueue.Task and MODE_STANDARD uses StartFrame.ProgressBar.Task. Under MODE_COMMANDLINE
	 * neither branch matches, so most progress calls are skipped.
	 */
	private final int mode;
	public static final int MODE_STANDARD = 0;
	public static final int MODE_BATCH = 1;
	public static final int MODE_COMMANDLINE = 2;

	/**
	 * TYPE_STANDARD runs produce a result file with decoy statistics. TYPE_INCLUSION_LIST runs
	 * record only candidate masses and then write a CSV inclusion list.
	 */
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCLUSION_LIST = 1;
	
	/**
	 * Compared with Settings.getAnalysisMode() to choose the search task class built for each
	 * spectrum.
	 */
	public static final int QUADRATIC_MODE = 0;
	public static final int RISE_MODE = 1;
	public static final int PROTEOME_MODE = 2;
	public static final int RISEUP_MODE = 3;

	private final File[] massFiles;
	private final String fastaFile;
	private final String settingsFile;
	/**
	 * Set by initiateResultFile or by the output-file constructor. The lists constructor leaves it
	 * null, which makes a standard initiateAnalysis abort.
	 */
	private String resultFile;

	/**
	 * Source of spectra. performAnalysisThreads builds it either to extract all spectra into the
	 * temp folder or to read the files directly.
	 */
	private MassDataHandler msHandler;

	/**
	 * Copied from Settings in initiateAnalysis. Search tasks read these values without further
	 * synchronization, so they must be set before any task is submitted.
	 */
	private int minPepScore;
	private double usedPrecision;
	/**
	 * MS1 and MS2 tolerances in ppm. Tasks turn them into Dalton windows by multiplying with the
	 * precursor mass.
	 */
	private double ms2Precision;
	/**
	 * Already divided by 1e6. msRecalibration is subtracted from relative MS1 errors, while
	 * ms2Recalibration is added as is to the bounds of MS2 mass windows.
	 */
	private double msRecalibration;
	private double ms2Recalibration;
	
	// Counted by the analysis tasks, which run on several threads at once
	private AtomicInteger candidateCount = new AtomicInteger();
	/**
	 * Counts spectra in which the RISE modes found mass pairs. It is reported at the end when RISE
	 * mode is set.
	 */
	private AtomicInteger spectraWithPair = new AtomicInteger();

	/**
	 * IDs of search tasks that have been constructed but have not finished call.
	 * performAnalysisThreads polls this list before it shuts the pool down.
	 */
	private List<UUID> runningTasks = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Used to load JMeroX.
	 * @param mode because JMeroX can be used in different environments problems can occur or shouldn´t be shown in the wrong ones. 
	 * @param massFiles to determine all loaded ms-files
	 * @param fastaFile to open the fasta-file from this String
	 * @param settingsFile to load settings from
	 * @param lists if true, neither the result file nor the temp folder is initiated.
	 */
	public JMeroX(int mode, File[] massFiles, String fastaFile, String settingsFile, boolean lists)
	{
		// Both constructors store the inputs first. The setup below derives the result file and
		// temp folder from them.
		this.mode = mode;
		this.massFiles = massFiles;
		this.fastaFile = fastaFile;
		this.settingsFile = settingsFile;

		//creates resultfile
		if (massFiles != null && !lists)
		{
			// The result location comes from the first mass file. path is its folder, and dir is
			// its path after getFileNoExtension.
			this.path = massFiles[0].getParent();
			this.dir = FileHandler.getFileNoExtension(massFiles[0].getAbsolutePath());
			// initiateResultFile returns null when the user cancels or the file cannot be created.
			// The run is then marked terminated, and initiateAnalysis stops at once with an
			// "aborted" message.
			if (initiateResultFile() == null) this.isTerminated = true;
			
			// The shared temp directory is a "temp" folder in the directory that holds the result
			// file. The per-run folders of all runs live in it.
			String temp = new File(dir).getParentFile().getAbsolutePath() + File.separator + "temp" + File.separator; 

			//deletes temp folders that are no longer locked
			// A lock file untouched for over a minute marks its temp folder as
			// left behind, and the folder is deleted. A running analysis refreshes
			// its own lock every 5 s, so it stays well inside that window.
			// File.lastModified gives 0 for a missing file, so folders with no
			// lock file at all are deleted as well.
			File tempDir = new File(temp);
			if (tempDir.exists() && tempDir.isDirectory()) {
				for (File f : tempDir.listFiles())
				{
					if (f.isDirectory()) {
						File lockFile = new File(f.getAbsoluteFile() + File.separator + ".lock");
						System.out.println(lockFile.lastModified());
						if (System.currentTimeMillis() - lockFile.lastModified() > 1000 * 60) {
							MainMeroXWindow.delete(f);
						}
					}
				}
			}
			
			// Each run gets its own subfolder named from a date-time string, the result name and a
			// random UUID. Two runs on the same file therefore never write into the same folder.
			this.tempFolder = Paths.get(temp + Core.getFileDateTimeString() + new File(dir).getName() + 
							"_" + UUID.randomUUID());
			// Recorded in MainMeroXWindow.tempFolderList together with the folders of other runs.
			MainMeroXWindow.tempFolderList.add(tempFolder);		
			
			//makes temp folder and temp result files
			try
			{
				if (Files.notExists(tempFolder)){
					// createDirectories also creates the shared temp directory when this is the
					// first run to use it.
					Files.createDirectories(tempFolder);
				}
				// createTempFile inserts a random part between the "_" prefix and the suffix, so
				// the file names cannot collide with those of other runs.
				resultTemp = Files.createTempFile(tempFolder, "_", ".result");
				this.resultPw = new PrintWriter(Files.newBufferedWriter(resultTemp));
				coreResultTemp = Files.createTempFile(tempFolder, "_", ".coreResult");
				this.coreResultPw = new PrintWriter(Files.newBufferedWriter(coreResultTemp));
				// The header is the first line of this file. performAnalysisThreads reads it back
				// with readLine before the entries and prefixes it with "deltaScore".
				this.coreResultPw.println(CoreResult.getHeader());
			}
			catch (IOException e)
			{
				// The error is shown and construction goes on, leaving the writers unset.
				MessageWindow.showErrorDialog("Error creating temp files/folders ", e);
			}		
		}

		// Runs on every path, including the lists case, so later calls start with an empty future
		// list and zeroed counters.
		this.executionList = Collections.synchronizedList(new ArrayList<>());
		this.candidateCount.set(0);
		this.spectraWithPair.set(0);
	}

	/**
	 * Used when the output file is given, for example from the command line. No overwrite dialog
	 * is shown and initiateResultFile is not called, but the temp folder and writers are prepared
	 * as in the other constructor.
	 */
	public JMeroX(int mode, File[] massFiles, String fastaFile, String settingsFile, String outputFile)
	{
		this.mode = mode;
		this.massFiles = massFiles;
		this.fastaFile = fastaFile;
		this.settingsFile = settingsFile;

		//creates resultfile
		this.resultFile = outputFile;
		// path and dir come from the output file, so the mass files may sit anywhere.
		this.path = new File(outputFile).getParent();
		this.dir = FileHandler.getFileNoExtension(new File(outputFile).getPath());
		
		String temp;

		// A bare file name has no parent, so getParentFile returns null and the chained call
		// throws NullPointerException. The temp directory is then placed inside a folder named
		// after dir itself.
		try{
			temp = new File(dir).getParentFile().getAbsolutePath() + File.separator + "temp" + File.separator;
		}catch (NullPointerException e) {
			temp = dir + File.separator + "temp" + File.separator;
		}

		// Same clean-up as in the first constructor: subfolders whose ".lock" file is over a
		// minute old, or missing, are deleted.
		File tempDir = new File(temp);
		if (tempDir.exists() && tempDir.isDirectory()) {
			for (File f : tempDir.listFiles())
			{
				if (f.isDirectory()) {
					File lockFile = new File(f.getAbsoluteFile() + File.separator + ".lock");
					System.out.println(lockFile.lastModified());
					if (System.currentTimeMillis() - lockFile.lastModified() > 1000 * 60) {
						MainMeroXWindow.delete(f);
					}
				}
			}
		}

		// The random UUID keeps parallel command-line runs on the same output name from sharing a
		// folder.
		this.tempFolder = Paths.get(temp + Core.getFileDateTimeString() + new File(dir).getName() + 
						"_" + UUID.randomUUID());
		MainMeroXWindow.tempFolderList.add(tempFolder);		


		//makes temp folder and temp result files
		try
		{
			if (Files.notExists(tempFolder)){
				Files.createDirectories(tempFolder);
			}
			resultTemp = Files.createTempFile(tempFolder, "_", ".result");
			this.resultPw = new PrintWriter(Files.newBufferedWriter(resultTemp));
			coreResultTemp = Files.createTempFile(tempFolder, "_", ".coreResult");
			this.coreResultPw = new PrintWriter(Files.newBufferedWriter(coreResultTemp));
			this.coreResultPw.println(CoreResult.getHeader());
		}
		catch (IOException e)
		{
			MessageWindow.showErrorDialog("Error creating temp-files/folders ", e);
		}		


		this.executionList = Collections.synchronizedList(new ArrayList<>());
		this.candidateCount.set(0);
		this.spectraWithPair.set(0);
	}

	/**
	 * Writes every valid target cross-link candidate of the whole database to a CSV the user
	 * picks, without reading any spectrum. It returns false only when the save dialog is
	 * cancelled. Errors while creating or writing the file are shown, but true is still returned.
	 */
	public boolean printAllCandidates(SwingWorker<Void, Void> task, int type) {
		UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");

		JFileChooser fc = new JFileChooser(this.fastaFile);
		fc.setFileFilter(csvFilter);
		int returnVal = fc.showSaveDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
			// The last four characters decide whether ".csv" is appended, compared in lower case:
			// "list.CSV" is kept, while "list" becomes "list.csv".
			String fName = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length()).toLowerCase();
			if (!fName.equals(".csv"))
			{
				inclusionListFile = inclusionListFile + ".csv";
			}

			File f = new File(inclusionListFile);
			if (!f.exists())
			{
				try
				{
					f.createNewFile();

				}
				catch (IOException e)
				{
					MessageWindow.showErrorDialog("Error while printing all candidates ", e);

				}

			}

			// A fresh Database per call, so peptides from an earlier run or print are not mixed
			// in.
			this.db = new Database(true);

			System.out.println(Core.getDate() + "generating inclusion List");
			
			// Settings must be loaded before digestion, because digestProteins and modifyPeptides
			// read enzyme, length, modification and decoy options from them.
			Settings.load(this.settingsFile);
			

			System.out.println(Core.getDate() + "in-silico digestion ");
			((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
 

			boolean performDecoy = Settings.getPerformDecoy();
			digestProteins(task, this.mode, this.fastaFile, performDecoy);
			System.out.println(this.db.getPeptideCount() + " generated Peptides.");
			System.out.println(Core.getDate() + "modifications");
			((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);

			// Modification runs before the unique-peptide filter and the sort, as in
			// initiateAnalysis, so modified forms are filtered and sorted too.
			this.db.modifyPeptides();

			if (Settings.useUniquePeptidesOnly()) {
				System.out.println("removing non-unique peptides");
				this.db.removeRazorPeptides();
			}

			System.out.println(Core.getDate() + this.db.getPeptideCount() + " Peptides overall.");
			// After sorting, index order is the order in which pairs are written. The inner loops
			// start at j = i, so each unordered pair, a peptide with itself included, is visited
			// once per linker state.
			this.db.sortPeptides();
			((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);
			ArrayList<InclusionEntry> entries = new ArrayList<>();
			try
			{
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(inclusionListFile)));

				int progress = 0;
				// Percent per peptide. With 400 peptides it is 0.25, so the bar first moves to 1
				// at i = 4. With no peptides the division yields Infinity, but the loop does not
				// run.
				double size = (double) 100 / this.db.getPeptideCount();

				CrossLinker lightXl = Settings.getCrosslinker();
				CrossLinker heavyXl = Settings.getCrosslinker();
				heavyXl.setLight(false);

				// Linker mass minus two proton masses. Added to both peptide masses, it gives the
				// candidate mass written to the list.
				double xlMassLight = lightXl.getRealMass(true) - 2 * Settings.ProtonRealMass();
				double xlMassHeavy = heavyXl.getRealMass(false) - 2 * Settings.ProtonRealMass();

				// TYPE_STANDARD writes "mass, 2-z" rows under a "M,z range" header.
				// TYPE_INCLUSION_LIST writes Peptide.toListHeader and then one toListEntry per
				// candidate.
				if (type == TYPE_STANDARD)
				{
					pw.println("M,z range");
				}
				else if (type == TYPE_INCLUSION_LIST)
				{
					pw.println(Peptide.toListHeader());
				}

				int peptideCount = this.db.getPeptideCount();
				for (int i = 0; i < peptideCount && !this.isTerminated; i++)
				{
					// The progress bar is updated only when the integer percent rises, not once
					// per peptide.
					int prog = (int) (i * size);
					if (prog > progress)
					{
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
						progress = prog;
					}

					Peptide pep1 = this.db.getPeptide(i);
					double pepMass1 = pep1.getRealMass();

					for (int j = i; j < peptideCount; j++)
					{
						Peptide pep2 = this.db.getPeptide(j);
						Candidate candidate = new Candidate(pep1, pep2, lightXl);
						// Only valid candidates with decoy value 0 are written, so decoy peptides
						// never reach the inclusion list.
						if (candidate.isValidCandidate() && candidate.getDecoy() == 0)
						{
							double mass = pepMass1 + pep2.getRealMass() + xlMassLight;

							if (type == TYPE_STANDARD)
							{
								// The mass is cut to four digits. The charge range runs from 2 up
								// to max(4, mass/1000 + 2), truncated: 3500.12 gives 5.5, so
								// "2-5", and 1800 gives 3.8, so the floor of 4 applies.
								InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2, (int) Math.max(4, mass / 1000 + 2));
								boolean found = false;
								// Linear search over the rows already written, comparing cut
								// masses with ==. Two candidates with the same four-digit mass
								// therefore produce one row. The cost grows with the number of
								// rows.
								for (int a = 0; a < entries.size(); a++)
								{
									if (entries.get(a).getMass() == entry.getMass())
									{
										found = true;
										break;
									}
								}

								if (!found)
								{
									entries.add(entry);
									pw.println(Core.doubleCutDigits(mass, 4) + ", 2-" + (int) Math.max(4, mass / 1000 + 2));
								}
							}
							if (type == TYPE_INCLUSION_LIST)
							{
								pw.println(candidate.toListEntry());
							}
						}
					}

					// For isotope-coded linkers all pairs are run again with the heavy linker
					// mass. Heavy rows share the same duplicate check and file.
					if (Settings.getCrosslinker().isIsotopicallyCoded())
					{
						for (int j = i; j < peptideCount; j++)
						{
							Peptide pep2 = this.db.getPeptide(j);
							Candidate candidate = new Candidate(pep1, pep2, heavyXl);
							if (candidate.isValidCandidate() && candidate.getDecoy() == 0)
							{
								double mass = pepMass1 + pep2.getRealMass() + xlMassHeavy;

								if (type == TYPE_STANDARD)
								{
									InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2, (int) Math.max(4, mass / 1000 + 2));
									boolean found = false;
									for (int a = 0; a < entries.size(); a++)
									{
										if (entries.get(a).getMass() == entry.getMass())
										{
											found = true;
											break;
										}
									}

									if (!found)
									{
										entries.add(entry);
										pw.println(Core.doubleCutDigits(mass, 4) + ", 2-" + (int) Math.max(4, mass / 1000 + 2));
									}
								}
								if (type == TYPE_INCLUSION_LIST)
								{
									pw.println(candidate.toListEntry());
								}

							}
						}
					}

				}

				if (pw != null)
				{
					pw.close();
				}


			}
			catch (IOException e)
			{
				MessageWindow.showMessageDialog("Error initiating inclusion list File. " + e, "Error", JOptionPane.ERROR_MESSAGE);

			}

			((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);

			// True here even after an I/O error; false is kept for a cancelled dialog.
			return true;

		}

		return false;
	}
	
	/**
	 * Digests the FASTA and writes all modified, sorted peptides through Database.printAllPeptides
	 * in the given type. It returns false only when the save dialog is cancelled.
	 */
	public boolean printAllPeptides(SwingWorker<Void, Void> task, int type) {
		UniversalFilter filter;
		// Type 2 offers the zdb protein-database filter; any other type offers CSV.
		if (type == 2) {
			filter = new UniversalFilter("Protein-database -files", "zdb");
		}else {
			filter = new UniversalFilter("CSV-files (colon-separated values)", "csv");
		}

		JFileChooser fc = new JFileChooser(this.fastaFile);
		fc.setFileFilter(filter);

		int returnVal = fc.showSaveDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// The chosen path is passed through the filter's testFileExtension before it is used.
			String inclusionListFile = filter.testFileExtension(fc.getSelectedFile().getAbsolutePath());

			File f = new File(inclusionListFile);
			if (!f.exists())
			{
				try
				{
					f.createNewFile();

				}
				catch (IOException e)
				{
					MessageWindow.showErrorDialog("Error saving all peptides ", e);

				}

			}

			this.db = new Database(true);

			System.out.println(Core.getDate() + "generating peptide List");

			Settings.load(settingsFile);
			
			System.out.println(Core.getDate() + "in-silico digestion ");
			((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
 

			boolean performDecoy = Settings.getPerformDecoy();
			digestProteins(task, this.mode, this.fastaFile, performDecoy);
			System.out.println(this.db.getPeptideCount() + " generated peptides.");
			System.out.println(Core.getDate() + "modifications");
			((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);

			// Unlike printAllCandidates and initiateAnalysis, this path does not apply the
			// unique-peptide filter before printing.
			this.db.modifyPeptides();

			System.out.println(Core.getDate() + this.db.getPeptideCount() + " peptides overall.");
			((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);

			this.db.sortPeptides();
			this.db.printAllPeptides(inclusionListFile, type);
			((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);

			return true;

		}

		return false;
	}

	/**
	 * Runs a whole analysis on the calling thread: lock heartbeat, report header, digestion,
	 * modification, sorting, optional indexing, then performAnalysisThreads. It returns true when
	 * the run stops early, that is when already terminated, when performAnalysisThreads returns
	 * false, or when it throws. Otherwise, including the case without a result file, it returns
	 * false.
	 */
	public boolean initiateAnalysis(final SwingWorker<Void, Void> task, final int type)
	{
		// Set when the constructor could not create the result file. No temp work has started at
		// this point.
		if (this.isTerminated) 
		{
			MessageWindow.showMessageDialog("Analysis aborted by User.", "Analysis aborted!", JOptionPane.ERROR_MESSAGE);
			return true;
		}
		
		long start = System.currentTimeMillis();

		Timer timer = new Timer("Timer");
		// The lock file marks this run's temp folder as in use. A timer thread keeps touching it
		// until one of the timer.cancel calls below.
		File lockFile = new File(tempFolder + File.separator + ".lock");
		if (!lockFile.exists()) 
		{
			try {
				lockFile.createNewFile();
			} catch (IOException e) {
			}
			TimerTask lockTempFolder = new TimerTask() 
			{
				@Override
				public void run()
				{
					lockFile.setLastModified(System.currentTimeMillis());
				}
			};
			
			long delay = 0;
			long period = 1000 * 5;
			// Delay 0 refreshes the timestamp at once. The Timer is not a daemon thread, which is
			// why every exit path cancels it.
			timer.scheduleAtFixedRate(lockTempFolder, delay, period);

		}
		
		this.db = new Database(true);
		// Reset per call. It is filled below only in QUADRATIC_MODE.
		peptideMasses = new ArrayList<>();
		
		// File names are joined with ", " for log and report. massFiles must hold at least one
		// file.
		StringBuilder sb = new StringBuilder(massFiles[0].getName());
		for (int i = 1; i < massFiles.length; i++) {
			sb.append(", " + massFiles[i].getName());
		}
		
		System.out.println(Core.getDate() + "loading MS-File: " + sb.toString());
		System.out.println(Core.getDate() + "loading Fasta-File: " + this.fastaFile);
		System.out.println(Core.getDate() + "loading Properties-File: " + this.settingsFile);
		System.out.println(Core.getDate() + "saving to Result-File: " + this.resultFile);
		
		this.report.add("System information:");
		this.report.add("\t" + MainMeroXWindow.getSoftwareName() + "-Version: " + StartFrame.getVersion());
		this.report.add("\tOperating system: " + System.getProperty("os.name"));
		this.report.add("\tAvailable cores: " + Runtime.getRuntime().availableProcessors());
		this.report.add("\tFree memory (bytes): " + Runtime.getRuntime().freeMemory());
		this.report.add("\tMaximum memory attempted to be used by JVM: " + Runtime.getRuntime().maxMemory());
		this.report.add("\tTotal memory available to JVM: " + Runtime.getRuntime().totalMemory());
		this.report.add(Core.getDate() + "loading MS-File: " + sb.toString());
		this.report.add(Core.getDate() + "loading Fasta-File: " + this.fastaFile);
		this.report.add(Core.getDate() + "loading Properties-File: " + this.settingsFile);
		this.report.add(Core.getDate() + "saving to Result-File: " + this.resultFile);

		// A fresh DecoyContainer, so scores from an earlier call on this object do not enter this
		// run's FDR.
		clearDecoy();

		// A standard run needs a result file. An inclusion-list run asks for its CSV path only
		// after the search.
		if (this.resultFile != null || type != TYPE_STANDARD)
		{
			if (type == TYPE_STANDARD)
			{
				// Opens the ResultHandler stream for the result file. saveProteinLengths below and
				// the saves at the end of performAnalysisThreads write through it, and
				// closeZipStream ends it.
				ResultHandler.startZipStream(this.resultFile);
			}
			
			Settings.load(settingsFile);
			this.minPepScore = Settings.getMinimumPepScore();
			
			this.usedPrecision = Settings.getPrecisionMS();
			this.ms2Precision = Settings.getPrecisionMS2();
			// Settings hold recalibrations in ppm. Dividing by 1e6 turns 5 ppm into 5e-6, the form
			// the search tasks compare relative errors with.
			this.msRecalibration = Settings.getMs1Recalibration() / 1e6;
			this.ms2Recalibration = Settings.getMs2Recalibration() / 1e6;

			System.out.println(Core.getDate() + "in-silico digestion ");
			
			if (this.mode == MODE_BATCH)
			{
				((JobQueue.Task) task).setText("in-silico proteolysis", 0);
			}
			else if (this.mode == MODE_STANDARD)
			{
				((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
			}
			this.report.add(Core.getDate() + " started in-silico analysis");
			// A new list per run, so digestProteins only collects this run's proteins.
			this.proteinLengths = new ArrayList<>();
			
			boolean performDecoy = Settings.getPerformDecoy();
			digestProteins(task, this.mode, this.fastaFile, performDecoy);

			
			if (type == TYPE_STANDARD)
			{
				// Saved right after digestion, before the search, while the result stream is open.
				ResultHandler.saveProteinLengths(proteinLengths);
			}
			System.out.println(this.db.getPeptideCount() + " generated peptides in " + (System.currentTimeMillis() - start) + "ms.");
			this.report.add(Core.getDate() + " " + this.db.getPeptideCount() + " generated peptides in " + (System.currentTimeMillis() - start) + "ms.");
			
			// modifyPeptides runs only for FASTA input, matched by a ".zdb" ending in any case. A
			// loaded zdb database is used as stored.
			if (!this.fastaFile.toUpperCase().matches(".+\\.ZDB")) 
			{
				System.out.println(Core.getDate() + "modifications");

				if (this.mode == MODE_BATCH){
					((JobQueue.Task) task).setText("modification of peptides", 0);
				}else if (this.mode == MODE_STANDARD){
					((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
				}

				this.db.modifyPeptides();

				this.report.add(Core.getDate() + "modification of peptides. " + this.db.getPeptideCount() + " peptides overall");
				System.out.println(Core.getDate() + this.db.getPeptideCount() + " peptides overall.");
			}
				
			if (Settings.useUniquePeptidesOnly()) {
				System.out.println("removing non-unique peptides");
				this.db.removeRazorPeptides();
			}

			if (this.mode == MODE_BATCH){
				((JobQueue.Task) task).setText("sorting peptides", 0);
			} else if (this.mode == MODE_STANDARD){
				((StartFrame.ProgressBar.Task) task).setText("sorting peptides", 0);
			}
			System.out.println(Core.getDate() + "sorting peptides");
			
			// Sorting must come before the search. The quadratic scan depends on ascending masses
			// along the index, and peptideMasses copies them in this order.
			this.db.sortPeptides();
			
			// Only QUADRATIC_MODE reads peptideMasses, so other modes skip this copy.
			if (Settings.getAnalysisMode() == QUADRATIC_MODE) {
				if (this.mode == MODE_BATCH){
					((JobQueue.Task) task).setText("indexing peptides", 0);
				} else if (this.mode == MODE_STANDARD){
					((StartFrame.ProgressBar.Task) task).setText("indexing peptides", 0);
				}
				System.out.println(Core.getDate() + "indexing peptides");
				for (int i = 0; i < this.db.getPeptideCount(); i++) {
					peptideMasses.add(this.db.getPeptide(i).getRealMass());
				}
				
			}
	
			this.report.add(Core.getDate() + "peptides sorted.");

			if (this.mode == MODE_BATCH){
				((JobQueue.Task) task).setText("Starting analysis", 0);
			}else if (this.mode == MODE_STANDARD){
				((StartFrame.ProgressBar.Task) task).setText("Starting analysis", 0);
			}
			System.out.println(Core.getDate() + "____________________________________________");
			System.out.println(Core.getDate() + "********************************************");
			System.out.println(Core.getDate() + "*************  Start Analysis  *************");
			System.out.println(Core.getDate() + "********************************************");
			System.out.println(Core.getDate() + "____________________________________________");
			
			try
			{
				// performAnalysisThreads returns false for a terminated standard run or a
				// cancelled or terminated inclusion list. The timer stops and the temp folder is
				// removed before true is returned.
				if (!performAnalysisThreads(massFiles, task, type, start)) {
					timer.cancel();
					MainMeroXWindow.delete(this.tempFolder);
					return true;	
				}
				
			}catch (Exception e1) {e1.printStackTrace(); MessageWindow.showErrorDialog("Error during analysis (performAnalysisThread)\n " + e1.getLocalizedMessage(), e1); 
			// On any exception the heartbeat stops, the result stream is closed and the temp
			// folder removed, so the failed run leaves no lock behind.
			timer.cancel();
			ResultHandler.closeZipStream();
			MainMeroXWindow.delete(this.tempFolder);		
			return true;}
		}
		else
		{
			// Only reached for TYPE_STANDARD with a null resultFile, as the lists constructor
			// leaves it.
			this.report.add("Aborted: Result file location unknown");
			MessageWindow.showMessageDialog("Analysis aborted!", "Don´t know where to save the result!", JOptionPane.ERROR_MESSAGE);
		}

		// Normal end: the heartbeat stops and the temp folder is deleted, its contents having been
		// saved through ResultHandler.
		timer.cancel();
		
		System.out.println("Analysis finishing");
		MainMeroXWindow.delete(tempFolder);

		return false;
	}

	/**
	 * Releases the peptides of the last run. db must already have been set by an entry point, or
	 * this throws NullPointerException.
	 */
	public void clearDataBase() 
	{
		this.db.clear();
	}

	/**
	 * Formats milliseconds as hh:mm:ss with two-digit padding. 3723500 ms gives 1 h, 2 min and 3
	 * s, so "01:02:03". Hours are not wrapped at 24, and leftover milliseconds are dropped.
	 */
	public static String longToTime(long duration)
	{
		int hh = (int) duration / (1000 * 60 * 60);
		String hString;
		if (hh < 10)
		{
			hString = "0" + hh;
		}
		else
		{
			hString = "" + hh;
		}

		int mm = (int) ((duration - hh * 60 * 60 * 1000) / (1000 * 60));

		String mString;
		if (mm < 10)
		{
			mString = "0" + mm;
		}
		else
		{
			mString = "" + mm;
		}

		int ss = (int) ((duration - hh * 60 * 60 * 1000 - mm * 60 * 1000) / (1000));
		String sString;
		if (ss < 10)
		{
			sString = "0" + ss;
		}
		else
		{
			sString = "" + ss;
		}

		return hString + ":" + mString + ":" + sString;
	}

	private void clearDecoy()
	{
		this.decoyContainer = new DecoyContainer();
	}

	/**
	 * Meant to be called from another thread while the pool exists; executor is null before
	 * performAnalysisThreads. After shutdown, CallerRunsPolicy drops any further submissions, so
	 * running search tasks stop spawning scoring work. The flag ends the spectrum loop.
	 */
	public void terminateAnalysis()
	{
		this.executor.shutdown();
		this.isTerminated = true;

	}

	/**
	 * Reads spectra, submits one search task per spectrum, charge and isotope shift, waits for the
	 * pool, then post-processes. For TYPE_STANDARD it returns false on the terminated path and
	 * true after a full save. For inclusion lists it returns true after writing the CSV, and false
	 * on cancel or termination.
	 */
	private boolean performAnalysisThreads(final File[] massFiles, final SwingWorker<Void, Void> task, final int type, final long start)
	{
		int processors = Runtime.getRuntime().availableProcessors();
		if (Settings.getRunInBackground())
		{
			// Background mode uses one worker and a one-slot fair queue. When both are busy,
			// CallerRunsPolicy makes the submitting thread run the task itself, which throttles
			// the spectrum loop instead of rejecting work. Search tasks submitting scoring tasks
			// are throttled the same way on their own worker thread.
			this.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, 
					new ArrayBlockingQueue<Runnable>(1, true), new ThreadPoolExecutor.CallerRunsPolicy());
		}
		else
		{	
			// One thread is kept free for the spectrum loop, with a queue three times the
			// processor count. For example, 8 processors give 7 workers and 24 queue slots; a
			// single processor gets one worker.
			this.executor = new ThreadPoolExecutor(Math.max(1, processors - 1), Math.max(1, processors - 1), 1, TimeUnit.MINUTES, 
					new ArrayBlockingQueue<Runnable>(processors * 3, true), new ThreadPoolExecutor.CallerRunsPolicy());
		}

		long time = System.currentTimeMillis();

		System.out.println(Core.getDate() + "Open MS-Data file: ");

		// The file type is taken from the first file's name only and decides how spectra are read.
		int fileType = MassDataHandler.getFileType(massFiles[0].getName()); 

		int specMax = 0;
		// File types 4 and 2 always go through extraction into the temp folder, as does the
		// save-spectra-to-temp setting.
		if (Settings.getSaveSpectraToTemp() || fileType == 4 || fileType == 2) {
			if (this.mode == MODE_BATCH){
				((JobQueue.Task) task).setText("Retrieving All MS-spectra", 0);
				((JobQueue.Task) task).setProgressOverride(0);
			} else if (this.mode == MODE_STANDARD){
				((StartFrame.ProgressBar.Task) task).setText("Retrieving All MS-spectra", 0);
				((StartFrame.ProgressBar.Task) task).setProgressOverride(0);
			}
			
			// The extracting handler writes spectra into this run's temp folder. Its count becomes
			// the progress total.
			msHandler = new MassDataHandler(task, this.mode, this.tempFolder, massFiles);
			specMax = msHandler.getSpecCount();
			System.out.println(Core.getDate() + "Done extracting all Spectra in " + (System.currentTimeMillis() - time) / 1000 + " s");
			
		}else{
			if (this.mode == MODE_BATCH){
				((JobQueue.Task) task).setText("Counting All MS-spectra", 0);
				((JobQueue.Task) task).setProgressOverride(0);
			}else if (this.mode == MODE_STANDARD){
				((StartFrame.ProgressBar.Task) task).setText("Counting All MS-spectra", 0);
				((StartFrame.ProgressBar.Task) task).setProgressOverride(0);
			}
			
			// Direct reading: a separate counting pass over the files gives the progress total,
			// plus one.
			this.msHandler = new MassDataHandler(massFiles);
			specMax = MassDataHandler.countSpectra(massFiles) + 1;
		}
		
		if (this.mode == MODE_BATCH){
			((JobQueue.Task) task).setProgressOverride(0);
		}else if (this.mode == MODE_STANDARD){
			((StartFrame.ProgressBar.Task) task).setProgressOverride(0);
		}
		
		//start analysis
		int analysisMode = Settings.getAnalysisMode();
		
		int specCount = 0;

		
		// An isotope-coded linker is set to light and copied into a heavy twin. Tasks pick between
		// them with isLight. For uncoded linkers heavyXl stays null, and tasks make only the light
		// pass.
		CrossLinker xl = Settings.getCrosslinker();
		CrossLinker heavyXl = null;
		if (xl.isIsotopicallyCoded())
		{
			xl.setLight(true);
			heavyXl = new CrossLinker(xl);
			heavyXl.setLight(false);
		}

		int peptideCount = this.db.getPeptideCount();

		this.report.add(Core.getDate() + "determined " + peptideCount + " possible peptides");
		this.report.add(Core.getDate() + "Opened result file");
		
		// Highest isotope shift tried per charge. It is forced to 0 for file types 4 and 2, or
		// when precursor correction is off, so only the unshifted mass is searched.
		int nValue = Settings.getIsotopicDev();
		if (this.msHandler.getFileType() == 4 || this.msHandler.getFileType() == 2
			|| !Settings.getCorrectPrecursorMasses()) 
		{
			nValue = 0;
		}

		while (!this.isTerminated)
		{
			// getNextSpectrum returns null at the end. specCount is raised before that check, so
			// when the loop ends on null it is one more than the number of spectra read.
			Spectrum spec = this.msHandler.getNextSpectrum();
			specCount++;
			if (spec == null)
			{
				break;
			}
			// Spectra with 25 or fewer data points are skipped, as are those whose mass lies
			// outside the minimum and maximum mass settings.
			if (spec.getDataCount() > 25)
			{
				// Integer percent: spectrum 37 of 150 shows 100 * 37 / 150 = 24.
				System.out.println(Core.getDate() + 100 * specCount / specMax + "% - Spec: " + spec.toString());
				if (spec.getRealMass() < Settings.getMaxMass() && spec.getRealMass() > Settings.getMinMass())
				{						
					int[] charges;
					//Set Progress in JobQueue or in StartFrame
					long elapsed = System.currentTimeMillis() - start; 
						if (this.mode == MODE_BATCH)
						{
							((JobQueue.Task) task).setSpectraCount(specCount);
							((JobQueue.Task) task).setThreadProgress();
							((JobQueue.Task) task).setText(specCount + " of " + specMax + " spectra compared to\n" + Long.toString(peptideCount) + 
									" theoretical peptides in combination.\n" + candidateCount + 
									" possible cross-links identified.", elapsed);
						}
						else if (this.mode == MODE_STANDARD)
						{
							((StartFrame.ProgressBar.Task) task).setSpectraCount(specCount);
							((StartFrame.ProgressBar.Task) task).setThreadProgress();
							((StartFrame.ProgressBar.Task) task).setText(specCount + " of " + specMax + " spectra compared to\n" + Long.toString(peptideCount) + 
									" theoretical peptides in combination.\n" + candidateCount + 
									" possible cross-links identified.", elapsed);
						}


					// When charge is ignored, every charge from the settings is tested. Otherwise
					// only the charge stored in the spectrum is used.
					if (Settings.isIgnoreChargeState())
					{
						charges = Settings.getChargesToTest();
					}
					else
					{
						charges = new int[1];
						charges[0] = spec.getCharge();
					}
					
					for (int charge : charges)
					{
						// Shifts run from 0 to nValue inclusive. With nValue 2 and three test
						// charges, one spectrum yields nine search tasks.
						for (int isoShift = 0; isoShift <= nValue; isoShift++)
						{
							// A new Spectrum is built for each charge and shift. The search task
							// reads its precursor mass from this object, not from spec.
							Spectrum shiftedSpec = new Spectrum(spec, charge, isoShift, tempFolder);
							// The mode was read once before the loop. An unknown value submits
							// nothing for the spectrum.
							switch (analysisMode) {
							case QUADRATIC_MODE:
							{	Callable<Double> worker = new QuadraticModeAnalysis(shiftedSpec, xl, heavyXl, task, start, type);
							final Future<Double> submit = this.executor.submit(worker);
							executionList.add(submit);
							break;
							}
							case RISE_MODE:
							{
								Callable<Double> worker = new RiseModeAnalysis(shiftedSpec, xl, heavyXl, task, start, type);
								final Future<Double> submit = this.executor.submit(worker);
								executionList.add(submit);
								break;
							}
							case PROTEOME_MODE:
							{
								Callable<Double> worker = new ProteomeWideAnalysis(shiftedSpec, xl, heavyXl, task, start, type);
								final Future<Double> submit = this.executor.submit(worker);
								executionList.add(submit);
								break;
							}
							case RISEUP_MODE:
							{
								Callable<Double> worker = new RISEUPAnalysis(shiftedSpec, xl, heavyXl, task, start, type);
								final Future<Double> submit = this.executor.submit(worker);
								executionList.add(submit);
								break;
							}
							}
						}
					}


				}

			}

		}

		// The pool cannot be shut down while search tasks still submit scoring tasks, because
		// CallerRunsPolicy would drop those submissions. So the loop first waits, polling once a
		// second for up to a minute, until runningTasks is empty. It then spins for up to another
		// minute while workers are active or tasks are queued.
		if (!this.isTerminated) {
			System.out.println("Finishing last Threads");
				long finishTime = System.currentTimeMillis();
				while (runningTasks.size() > 0) {
					System.out.println(runningTasks.size() + " tasks are still running!");
					try {
						Thread.sleep(1000);
					} catch (Exception e1) {}
					if (System.currentTimeMillis() - finishTime > 1000 * 60) {
						break;
					}
				}

				int running = ((ThreadPoolExecutor) executor).getActiveCount()
						+ ((ThreadPoolExecutor) executor).getQueue().size();
				long timeout = System.currentTimeMillis();
				while (running > 0 && System.currentTimeMillis() - timeout <= 1000 * 60) {
					running = ((ThreadPoolExecutor) executor).getActiveCount()
							+ ((ThreadPoolExecutor) executor).getQueue().size();
				}
		}

		// After shutdown, awaitTermination blocks up to 60 minutes while queued and running tasks
		// finish.
		this.executor.shutdown();
		
		long terminationTime = System.currentTimeMillis();
		
		try{
			System.out.println(this.executor.awaitTermination(60, TimeUnit.MINUTES) ? "all tasks done" : "Timeout occurred");
		}catch (InterruptedException e1)
		{
			MessageWindow.showErrorDialog("Error while finishing last tasks ", e1);
		}
		System.out.println("Time required for termination: " + Core.doubleToString(System.currentTimeMillis() - terminationTime, 1) + "s");
		System.out.println(Core.getDate() + "____________________________________________");
		System.out.println(Core.getDate() + "********************************************");
		System.out.println(Core.getDate() + "*************  Analysis Done  **************");
		System.out.println(Core.getDate() + "********************************************");
		System.out.println(Core.getDate() + "____________________________________________");
		if (Settings.getRiseMode()) {
			System.out.println(Core.getDate() + this.spectraWithPair + " spectra with pair");
		}
		
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Core.getDate() + "Finished analysis in " + longToTime(elapsed));
		this.report.add(Core.getDate() + "Finished analysis in " + longToTime(elapsed));
		this.report.add(this.candidateCount + " candidates identified in " + specCount + " spectra.");
		if (Settings.getRiseMode()) {
			this.report.add("Spectra identified in RISE mode: " + this.spectraWithPair + "/" + specCount);
		}
		
		// Closed once the spectrum loop is over, whichever way it ended.
		this.msHandler.closeFile();
		
		if (type == TYPE_STANDARD)
		{
			// Terminated path: no FDR filtering. The writers are closed so the temp files are
			// complete. Then the decoy analyses at the configured minimum pep score, every
			// registered spectrum and the unfiltered result temp file are saved, and false is
			// returned.
			if (this.isTerminated)
			{
				try
				{
					resultPw.close();
					coreResultPw.close();
				}catch (Exception e1) {
					MessageWindow.showErrorDialog("Error closing result file streams ", e1);
				}
				
				int pepScoreCutOff = Settings.getMinimumPepScore();
				// Types 0, 1 and 2 match the DEADEND, INTRAPEPTIDE and INTERPEPTIDE result
				// branches below. Type 3 holds the single-peptide scores that search tasks record.
				Decoy decoyAnalysis = this.decoyContainer.getDecoyAnalysis(2, pepScoreCutOff, Settings.getNumericDecoy());
				Decoy type0DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(0, pepScoreCutOff, Settings.getNumericDecoy());
				Decoy type1DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(1, pepScoreCutOff, Settings.getNumericDecoy());
				Decoy pepDecoyAnalysis = this.decoyContainer.getDecoyAnalysis(3, pepScoreCutOff, Settings.getNumericDecoy());
				
				for (UUID id : exportSpectra.keySet()) 
				{
					// Every registered spectrum is exported, since no result was filtered out on
					// this path.
					ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
				}
				ResultHandler.saveDecoy(decoyAnalysis, type0DecoyAnalysis, type1DecoyAnalysis, pepDecoyAnalysis);

				ResultHandler.saveSettings();
				// The raw temp file is passed in directly. The normal path below passes a
				// filtered, ranked list of entries instead.
				ResultHandler.saveResults(resultTemp);
				ResultHandler.closeZipStream();
				
				return false;
			}
			
			System.out.println("generating Decoy Containers");
			
			// Stays -1 outside PROTEOME_MODE. It is passed to the inter-peptide decoy analysis and
			// used as the lower bound on a result's weaker pep score.
			int pepScoreCutOff = -1;
			
			double fdrCutOff = Settings.getFdrCutOff();
			Decoy decoyAnalysis;
			// Tries cut-offs from the minimum pep score up to 79 and keeps the one that gives the
			// most cross-links at the FDR. Only a strictly larger count replaces the current best,
			// so ties keep the lower cut-off: counts 120 at 10, 135 at 12 and 135 at 13 choose 12.
			// A minimum of 80 or more still runs once.
			if (Settings.getAnalysisMode() == PROTEOME_MODE) { //In Proteome wide mode a PepScore cut-off can be applied
				pepScoreCutOff = Settings.getMinimumPepScore();
				int maxXlinks = 0;
				int tempPepScoreCutOff = pepScoreCutOff;
				do{
					decoyAnalysis = this.decoyContainer.getDecoyAnalysis(2, tempPepScoreCutOff, Settings.getNumericDecoy());
					int xls = decoyAnalysis.getXlCountAtFDR(fdrCutOff);
					if (xls > maxXlinks) {
						pepScoreCutOff = tempPepScoreCutOff;
						maxXlinks = xls;
					}
					this.report.add(tempPepScoreCutOff + " " + xls); 
					tempPepScoreCutOff++;
				} while(tempPepScoreCutOff < 80);

				System.out.println("PepScoreCutOff applied: " + pepScoreCutOff);
				this.report.add("PepScoreCutOff applied: " + pepScoreCutOff);

				decoyAnalysis = this.decoyContainer.getDecoyAnalysis(2, pepScoreCutOff, Settings.getNumericDecoy());
			}else {
				// Without the PROTEOME_MODE search, the inter-peptide analysis has no pep score
				// cut-off.
				decoyAnalysis = this.decoyContainer.getDecoyAnalysis(2, -1, Settings.getNumericDecoy());
			}
			
			Decoy type0DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(0, -1, Settings.getNumericDecoy());
			Decoy type1DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(1, -1, Settings.getNumericDecoy());
			Decoy pepDecoyAnalysis = this.decoyContainer.getDecoyAnalysis(3, -1, Settings.getNumericDecoy());
			
			boolean applyFdr = Settings.getApplyFdr();

			System.out.println("Determining Score Cutoffs");	
			// Score cut-off at the FDR for each cross-link type. With FDR applied, a result must
			// score strictly above its type's value to be kept.
			int scoreCutOff = decoyAnalysis.getScore(fdrCutOff);
			int scoreType0CutOff = type0DecoyAnalysis.getScore(fdrCutOff);
			int scoreType1CutOff = type1DecoyAnalysis.getScore(fdrCutOff);

			System.out.println("calculating local FDRs");
			
			
			try
			{				
				// Closing flushes the buffered lines from all DataAnalysis tasks before resultTemp
				// is read back.
				resultPw.close();
				coreResultPw.close();
			}catch (Exception e1) {
				MessageWindow.showErrorDialog("Error closing result file streams ", e1);
			}
			
			// A separate Database, hiding the field, that Result.parseResult uses while rebuilding
			// results from their text lines.
			Database db = new Database(true);
			
			ArrayList<Result> saveList = new ArrayList<Result>();

			try{
				BufferedReader br = Files.newBufferedReader(resultTemp);
				
				String entry = br.readLine();
				
				while (entry != null) {
					
					// Each line becomes a Result, gets a q-value from its type's decoy analysis,
					// and is kept when FDR filtering is off or it passes the cut-off.
					// Inter-peptide results must also have a weaker pep score above
					// pepScoreCutOff.
					Result result = Result.parseResult(entry, db);
					double score = result.getScore();
					double qValue = -1; 
					
					switch (result.getCandidate().getCrossLinkType())
					{
					case Candidate.DEADEND:
					{
						qValue = type0DecoyAnalysis.getQValue(score);
						result.setQValue(qValue);
						if (!applyFdr || score > scoreType0CutOff) {
							saveList.add(result);

							// The first kept result of a spectrum exports the spectrum file and
							// sets the map entry to null. Later results of that spectrum then skip
							// the export.
							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) 
							{
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);
						}
						break;
					}
					case Candidate.INTRAPEPTIDE:
					{
						qValue = type1DecoyAnalysis.getQValue(score);						
						result.setQValue(qValue);
						if (!applyFdr || score > scoreType1CutOff) {
							saveList.add(result);

							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) 
							{
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);

						}
						break;
					}
					case Candidate.INTERPEPTIDE:
					{
						qValue = decoyAnalysis.getQValue(score);
						result.setQValue(qValue);
						if (!applyFdr || (score > scoreCutOff && result.getMinPepScore() > pepScoreCutOff)) {
							saveList.add(result);
							UUID id = result.getSpecID();
							if (exportSpectra.get(id) != null) 
							{
								ResultHandler.saveSpectrumFromTemp(exportSpectra.get(id), id);
							}
							exportSpectra.put(id, null);

						}
						break;
					}
					}

					entry = br.readLine();

				}				

				br.close();
				
			}catch ( Exception e1) {			
				MessageWindow.showErrorDialog("Error while saving results to File" , e1);
			}

			
			System.out.println("Ranking candidates");
			// The ranking below compares neighbours by scan, so results of one scan must sit next
			// to each other after this sort.
			Collections.sort(saveList, new SortResultsScan());
			
			// With no results, the first get throws and the empty catch leaves the list as it is.
			try {
				// Best-only mode walks down from the end. Whenever two neighbours share a scan,
				// the later one is removed, so each scan keeps only its first entry in sorted
				// order. For A1, A2, B the pass removes A2.
				if (Settings.getOnlySaveBestResults()){
					
					Result lastResult = saveList.get(saveList.size() - 1);
					String lastSpectrum;
					
					for (int idx = saveList.size() - 2; idx >= 0; idx--)
			        {
						lastSpectrum = lastResult.getSpectrum().getScan();
			            Result thisResult = saveList.get(idx);
		            	if (thisResult.getSpectrum().getScan().equals(lastSpectrum)){
			                saveList.remove(idx+1);
			            }
			            
			            lastResult = thisResult;
					}
					
					// After that, any remaining result whose two peptides are consecutive in the
					// protein is removed.
					if (Settings.getExcludeConsecutivePeptides()){
						for (int idx = saveList.size() - 1; idx >= 0; idx--)
						{
							Candidate candidate = saveList.get(idx).getCandidate();

							if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))){
								saveList.remove(idx);
							}
						}
					}
				}
				else{
					// Otherwise every result is kept and numbered per scan: A1, A2, A3, B1 get
					// ranks 1, 2, 3, while B1, alone in its scan, gets no rank here.
					Result lastResult = saveList.get(0);

					String lastSpectrum;
					Result thisResult;
					
					boolean delete = false;
					int rank = 1;
					lastSpectrum = lastResult.getSpectrum().getScan();
					for (int idx = 1; idx < saveList.size(); idx++)
					{
						thisResult = saveList.get(idx);

						// Once a consecutive-peptide result is met while rank is still 1, delete
						// stays set for the rest of that scan. That result and every later one of
						// the scan, together with their predecessor, are marked -1 and removed by
						// the pass below.
						if (rank == 1 && Settings.getExcludeConsecutivePeptides()){
							Candidate candidate = saveList.get(idx).getCandidate();

							if (Candidate.isConsecutivePeptides(candidate.getPeptide(false), candidate.getPeptide(true))){
								delete = true;
								thisResult.setRank(-1);	
								saveList.set(idx, thisResult);
							}
						}
						
						if (thisResult.getSpectrum().getScan().equals(lastSpectrum))
						{
							if (delete) {
								lastResult.setRank(-1);
								saveList.set(idx-1, lastResult);
								thisResult.setRank(-1);
								saveList.set(idx, thisResult);
							}else {
								lastResult.setRank(rank++);
								saveList.set(idx-1, lastResult);
								thisResult.setRank(rank);
								saveList.set(idx, thisResult);
							}
						}
						else
						{
							rank = 1;
							delete = false;
						}
						lastResult = thisResult;
						lastSpectrum = lastResult.getSpectrum().getScan();
					}

					if (Settings.getExcludeConsecutivePeptides()){	
						for (int idx = saveList.size() - 1; idx >= 0; idx--)
						{
							if (saveList.get(idx).getRank() == -1){
								saveList.remove(idx);
							}
						}
					}
				}
			} catch (Exception e1) {}		

			// Entries are written in ranked order; toEntry produces the text saved through
			// ResultHandler.saveResults.
			ArrayList<String> saveStringList = new ArrayList<String>();			
			for (Result res : saveList) {
				saveStringList.add(res.toEntry());	
			}
			

			System.out.println("preparing CoreResult-file");
			// Core result lines have the spectrum ID in field 0 and the score in field 12. They
			// are sorted by spectrum, with the highest score first, and a delta-score column is
			// put in front.
			if (Settings.getIncludeCoreResults())
			{
				ArrayList<String> coreResultList = new ArrayList<>();
				String sep = CoreResult.getSeparator();
				try {
					BufferedReader br = Files.newBufferedReader(coreResultTemp);
					String header = "deltaScore" + sep + br.readLine();
					String entry = br.readLine();
					
					while (entry != null) {
						coreResultList.add(entry);
						entry = br.readLine();
					}
					
					if (coreResultList.size() > 0) {
						Collections.sort(coreResultList, new Comparator<String>(){
						
							public int compare(String arg0, String arg1) {
								// Lines from one spectrum are ordered by descending score. If a
								// score cannot be parsed, the pair counts as equal.
								String[] array1 = arg0.split(sep), array2 = arg1.split(sep);
								String spec1 = array1[0], spec2 = array2[0];
								if (spec1.equals(spec2)) {
									try{
										Double score1 = Double.valueOf(array1[12]), score2 = Double.valueOf(array2[12]);
										return score2.compareTo(score1);
									}catch(Exception e) {
										return 0;
									}
								}
								return spec1.compareTo(spec2);
							}
						});
					
						// For spectrum S with scores 50, 40 and 30, the top line gets 10, its gap
						// to the next line, and the others get -10 and -20, their negative gaps to
						// the top. A spectrum with a single line gets its own score instead. The
						// last line is handled inside the loop because nothing follows it.
						int lastRow = 0;
						int count = 1;
						String result = coreResultList.get(lastRow);
						
						String[] dataArray = result.split(sep);
						String specID = dataArray[0];
						double score = Double.valueOf(dataArray[12]);
						
						for (int idx = 1; idx < coreResultList.size(); idx++)
				        {
							String nextResult = coreResultList.get(idx);
							String[] nextDataArray = nextResult.split(sep);
				            String nextSpecID = nextDataArray[0];
				            double nextScore = Double.valueOf(nextDataArray[12]);
				            
				            if (nextSpecID.equals(specID)) {						
				            	double deltaScore = score-nextScore;
				            	if (count == 1) {
				            		result = deltaScore + sep + result;
									coreResultList.set(lastRow, result);
									nextResult = -deltaScore + sep + nextResult;
									coreResultList.set(lastRow + count, nextResult);
									count++;
								}else {
									nextResult = -deltaScore + sep + nextResult;
									coreResultList.set(lastRow + count, nextResult);
									count++;
								}
							}else {
								if (count == 1){
									result = score + sep + result;
									coreResultList.set(lastRow, result);									
								}
								if (idx == coreResultList.size() - 1){
									nextResult = nextScore + sep + nextResult;
									coreResultList.set(lastRow + count, nextResult);
								}
								
								result = nextResult;
					            specID = nextSpecID;
					            score = nextScore;
					            lastRow = idx;
								count = 1;
							}
				        }
			            System.out.println("Saving CoreResult to Result file");
					    // Saved as "coreResult.csv" inside the result file, with the header
					    // prefixed by "deltaScore".
					    ResultHandler.saveStringListAs(header, coreResultList, "coreResult.csv");
					}
					br.close();
				} catch (Exception e1) {
					MessageWindow.showErrorDialog("Error saving coreResults to result file ", e1);
				}
			}
			
			System.out.println("Saving Report to Result file");
			if (type == TYPE_STANDARD)
			{
				ResultHandler.saveReport(this.report);
			}
			// Cleared so a later run on this object starts with an empty report.
			this.report.clear();
			System.out.println("Saving Settings to Result file");
	
			ResultHandler.saveSettings();
			System.out.println("Saving Cross-links to Result file");
			
			ResultHandler.saveResults(saveStringList);
			System.out.println("Saving Decoy information to Result file");
			ResultHandler.saveDecoy(decoyAnalysis, type0DecoyAnalysis, type1DecoyAnalysis, pepDecoyAnalysis);
			
			// Ends the result file; nothing may be written through ResultHandler after this.
			ResultHandler.closeZipStream();			
			System.out.println("Result file saved completely");
			if (this.mode == MODE_COMMANDLINE)
			{
				System.out.println("closing and deleting temporary files");
			}
			return true;
			
		}
		else
		{
			// Inclusion-list branch: asks for a CSV path, then turns the masses that DataAnalysis
			// wrote into resultTemp into "mass, 2-z" rows, using the same rounding and duplicate
			// check as printAllCandidates.
			UniversalFilter csvFilter = new UniversalFilter("CSV-files (colon-separated values)", "csv");

			JFileChooser fc = new JFileChooser(this.fastaFile);
			fc.setFileFilter(csvFilter);
			int returnVal = fc.showSaveDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
				String fName = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length()).toLowerCase();
				if (!fName.equals(".csv"))
				{
					inclusionListFile = inclusionListFile + ".csv";
				}

				File f = new File(inclusionListFile);
				if (!f.exists())
				{
					try
					{
						f.createNewFile();

					}
					catch (IOException e1)
					{
						MessageWindow.showErrorDialog("Error saving inclusion list file, while generating new file (" + f.getName() + ") ", e1);
					}
				}

				System.out.println("generating inclusion List");
				((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);
				ArrayList<InclusionEntry> entries = new ArrayList<>();

				try
				{
					PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(inclusionListFile)));
					pw.println("M,z range");
					
					// the analysis tasks are done: flush their masses before reading them back
					resultPw.close();
					BufferedReader br = Files.newBufferedReader(resultTemp);
					String line = br.readLine();
					
					while (line != null) {
						double mass = 0;
						try {
							// A line that does not parse as a number leaves mass at 0 and is
							// handled like any other mass.
							mass = Double.parseDouble(line);
						}catch (Exception e) {}
						
						InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2, (int) Math.max(4, mass / 1000 + 2));
						
						boolean found = false;
						for (int a = 0; a < entries.size(); a++)
						{
							if (entries.get(a).getMass() == entry.getMass())
							{
								found = true;
								break;
							}
						}
						
						if (!found)
						{
							entries.add(entry);
							pw.println(Core.doubleCutDigits(mass, 4) + ", 2-" + (int) Math.max(4, mass / 1000 + 2));
						}

						line = br.readLine();
					}

					if (pw != null)
					{
						pw.close();
					}		
					
				}
				catch (IOException e1)
				{
					MessageWindow.showErrorDialog("Error initiating inclusion list file." , e1);
				}
				// When terminated, the file written so far stays, but false is returned, without
				// the final progress text and without closeFile.
				if (this.isTerminated)
				{
					return false;
				}

				((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);
				this.msHandler.closeFile();

				return true;
			}

			return false;
		}

	}

	/**
	 * Reads the bundled "/crap.fasta" resource and digests each protein the way digestProteins
	 * does, adding decoy twins when asked. It returns the number of proteins read, which
	 * digestProteins continues counting from. protCount is the combined total used for the
	 * percentage. Any error is shown and the count so far is returned.
	 */
	private int includeCrapDatabase(SwingWorker<Void, Void> task, int mode, boolean performDecoy, int protCount) {
		//Digests the proteins of the bundled cRAP database
		int proteinCount = 0;	
		int prog = 0;
		try {
			InputStream is = getClass().getResourceAsStream("/crap.fasta");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			// FastaHandler works through static state, so this stream must be finished before
			// digestProteins opens the user's file.
			FastaHandler.openFastaFromStream(br);
			while (FastaHandler.isReady()) 
			{
				proteinCount++;
				Protein protein = FastaHandler.getNextProtein();
				int proteinID = this.db.addProtein(protein);
				protein.setProteinID(proteinID);
				proteinLengths.add(protein.toProteinLengthEntry());
				
				// Percent over the combined total, capped at 100 in case more proteins are read
				// than protCount allows for.
				int progress = 100 * proteinCount / protCount;
                if (progress > 100) {
                    progress = 100;
                }
                if (progress > prog) {
                	prog = progress;
                	if (mode == MODE_BATCH) {
                		((JobQueue.Task) task).setProgressOverride(prog);
                		((JobQueue.Task) task).setText("digesting " + protein.getLongName() + "\n" + 
            						proteinCount + " proteins digested\n" + this.db.getPeptideCount() + 
            						" peptides generated", 0L);
                	}else if (mode == MODE_STANDARD) {
                		((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
            			((StartFrame.ProgressBar.Task) task).setText("digesting " + protein.getLongName() + "\n" + 
            						proteinCount + " proteins digested\n" + this.db.getPeptideCount() + 
            						" peptides generated", 0L);
                	}

                	
                }
				

				//Modifies the protein with static user-defined modifications
				for (int i = 0; i < Settings.statArrayList.size(); i++)
				{
					// Static modifications are applied to the protein before digestion, so every
					// peptide cut from it carries them.
					protein.modifyStatic(Settings.statArrayList.get(i));
				}

				// Digests the protein with user-defined settings
				if (Settings.getUnspecifcDigest()){
					unspecificDigest(protein, 0);
				}else if (Settings.getSemiUnspecifcDigest()){
					semiUnspecificDigest(protein, 0);
				}else {
					digest(protein, 0);
				}

				// Adds Decoy peptides to the Database

				int numericDecoy = Settings.getNumericDecoy();
				if (performDecoy)
				{
					// The first and last characters of the stored sequence are left out of the
					// rearrangement.
					String sequence = protein.getSequence().substring(1, protein.getSequence().length() - 1);

					//The following steps rearrange the protein sequence while keeping the amino acids identical
					switch (Settings.getDecoyType()) {
					case 0:
					{
						sequence = Protein.shuffleAndKeepSites(sequence, numericDecoy);
						break;
					}
					case 1:
					{
						sequence = Protein.shuffleSequence(sequence, numericDecoy);
						break;

					}
					case 2:
					{
						sequence = Protein.invertSequence(sequence);
						break;
					}
					default:
					{
						sequence = Protein.shuffleAndKeepSites(sequence, numericDecoy);
						break;
					}					
				}

					// The decoy protein gets its own ID and is digested with numericDecoy as its
					// decoy value, while target peptides get 0.
					protein = new Protein(protein.getLongName(), sequence);
					proteinID = this.db.addProtein(protein);
					protein.setProteinID(proteinID);
					
					digest(protein, numericDecoy);
				}
			}
		}catch(Exception e){
			MessageWindow.showErrorDialog("Error loading cRAP database", e);
		}
		
		return proteinCount;
		
	}
	
	/**
	 * Fills db from file. A name ending in ".zdb", in any case, replaces db with the stored
	 * database and returns its protein count. Otherwise the optional cRAP proteins come first,
	 * then each FASTA protein gets static modifications, digestion by the configured method and an
	 * optional decoy twin.
	 */
	private int digestProteins(SwingWorker<Void, Void> task, int mode, String file, boolean performDecoy)
	{
		if (file.toUpperCase().matches(".+\\.ZDB"))
		{
			this.db = new Database(file);
			return this.db.getProteinCount();
		}
		
		// Running count for the percentage. It continues from the cRAP count when those proteins
		// are included.
		int proteinCount = 1;
		int protCount = FastaHandler.countProteins(file);
		
		if (Settings.getIncludeCrap()) {
			// The fixed 115 is added to the total before the cRAP proteins are read, so one
			// percentage covers both sources.
			protCount += 115;
			proteinCount = includeCrapDatabase(task, mode, performDecoy, protCount);
		}
		
		FastaHandler.openFasta(file);

		long start = System.currentTimeMillis();
		int prog = 0;

		while (FastaHandler.isReady()) 
		{
			// Integer percent over the total: protein 250 of 1000 gives 25.
			int progress = 100 * proteinCount / protCount;
            if (progress > 100) {
                progress = 100;
            }
            if (progress > prog) {
            	prog = progress;
            	if (mode == MODE_BATCH) {
            	((JobQueue.Task) task).setProgressOverride(prog);
            	} 
            	else if (mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);
				}
            }
			// Read only after isReady confirmed that another protein is available.
			Protein protein = FastaHandler.getNextProtein();
			int proteinID = this.db.addProtein(protein);
			protein.setProteinID(proteinID);
			proteinLengths.add(protein.toProteinLengthEntry());
			
			if (mode == MODE_BATCH)
			{
				((JobQueue.Task) task).setText("digesting " + protein.getLongName() + "\n" + 
						proteinCount++ + " proteins digested\n" + this.db.getPeptideCount() + 
						" peptides generated", 0L);
			}
			else if (mode == MODE_STANDARD)
			{
				((StartFrame.ProgressBar.Task) task).setText("digesting " + protein.getLongName() + "\n" + 
						proteinCount++ + " proteins digested\n" + this.db.getPeptideCount() + 
						" peptides generated", 0L);
			}
			
			//Modifies the protein with static user-defined modifications
			for (int i = 0; i < Settings.statArrayList.size(); i++)
			{
				protein.modifyStatic(Settings.statArrayList.get(i));
			}

			// Digests the protein with user-defined settings
			if (Settings.getUnspecifcDigest()){
				unspecificDigest(protein, 0);
			}else if (Settings.getSemiUnspecifcDigest()){
				semiUnspecificDigest(protein, 0);
			}else {
				digest(protein, 0);
			}

			// Adds Decoy peptides to the Database

			int numericDecoy = Settings.getNumericDecoy();
			if (performDecoy)
			{
				// As for cRAP proteins, the end characters are left out before the sequence is
				// rearranged.
				String sequence = protein.getSequence().substring(1, protein.getSequence().length() - 1);

				//The following steps rearrange the protein sequence while keeping the amino acids identical

				switch (Settings.getDecoyType()) {
				case 0:
				{
					sequence = Protein.shuffleAndKeepSites(sequence, numericDecoy);
					break;
				}
				case 1:
				{
					sequence = Protein.shuffleSequence(sequence, numericDecoy);
					break;

				}
				case 2:
				{
					sequence = Protein.invertSequence(sequence);
					break;
				}
				default:
				{
					sequence = Protein.shuffleAndKeepSites(sequence, numericDecoy);
					break;
				}					
			}

				// Decoy proteins are named with a "Decoy_" prefix and added under their own ID
				// before digestion.
				protein = new Protein("Decoy_" + protein.getLongName(), sequence);
				proteinID = this.db.addProtein(protein);
				protein.setProteinID(proteinID);
				digest(protein, numericDecoy);
			}
		}

		if (mode == MODE_BATCH)
		{
			((JobQueue.Task) task).setText("done with proteolysis, starting to sort", 0L);
		}
		else if (mode == MODE_STANDARD)
		{
			((StartFrame.ProgressBar.Task) task).setText("done with proteolysis, starting to sort", 0L);
		}
		System.out.println("Done with proteolysis " + this.db.getPeptideCount() + " peptides in " + (System.currentTimeMillis() - start) + " ms");
		// Closes the static FASTA reader, so the next digestion can open a new file.
		FastaHandler.closeFasta();

		return proteinCount;
	}

	/**
	 * Enzymatic digestion. It collects cleavage positions from Settings.sites plus the two
	 * sequence ends and merges positions found by several rules. It then adds every peptide
	 * between two positions that fits the length limits, and stops extending from a start position
	 * after too many missed cleavages or a too heavy peptide.
	 */
	private void digest(Protein protein, int decoy)
	{
		int id = protein.getProteinID();

		ArrayList<ProteaseSite> sites = new ArrayList<>();
		ArrayList<ProteinSite> proteinSite = new ArrayList<>();
		// Pseudo sites at 0 and at the sequence length mark the protein ends. The pattern search
		// starts at index 2 of sites, so these two are never matched against the sequence.
		sites.add(new ProteaseSite("?{", 1, " ", false));
		sites.add(new ProteaseSite("}?", 1, " ", false));
		sites.addAll(Settings.sites);
		
		String sequence = protein.getSequence();
		
		//Finds all cleavage sites
		proteinSite.add(new ProteinSite(sites.get(0), 0));
		proteinSite.add(new ProteinSite(sites.get(1), sequence.length()));
		// A rule matches at i when its pattern equals the substring starting there and the residue
		// beside the cut is not its blocking residue. block is cutAt, or -1 when cutAt is 0, so
		// the checked residue is the one after a C-terminal cut or the one before an N-terminal
		// cut.
		for (int i = 1; i < sequence.length() - 1; i++)
		{
			for (int j = 2; j < sites.size(); j++)
			{
				ProteaseSite site = sites.get(j);
				int ls = site.getSite().length();
				boolean blocked = false;

				int block = site.getCutAt();
				if (block == 0) block = -1;
				if ((i + block) >= 0 && (i + block + 1) < sequence.length() && site.getBlocked().equals(sequence.substring(i + block, i + block + 1)))
				{
					blocked = true;
				}
				// The cut must lie after index 1, and the pattern must end before the last index,
				// so rule sites never land on the positions held by the pseudo sites.
				if (i + site.getCutAt() + ls < sequence.length() - 1 && i + site.getCutAt() > 1)
				{
					if (site.getSite().equals(sequence.substring(i, i + ls)) && !blocked)
					{
						proteinSite.add(new ProteinSite(site, i + site.getCutAt()));
					}
				}
			}
		}

		//Sorted and cleaned
		Collections.sort(proteinSite, new SortSites());
		// Walking down from the end, neighbours at the same position are merged into one, and the
		// merged site is forbidden only if both were. Two rules cutting at 12, one forbidden and
		// one not, leave one allowed site.
		ProteinSite lastSite = Core.lastElement(proteinSite);

		for (int i = proteinSite.size() - 2; i >= 0; i--)
		{
			ProteinSite thisSite = proteinSite.get(i);

			if (lastSite.getCleavageSite() == thisSite.getCleavageSite())
			{
				proteinSite.get(i).setForbidden(lastSite.getForbidden() && thisSite.getForbidden());
				proteinSite.remove(i + 1);
			}
			lastSite = proteinSite.get(i);
		}

		//Finds all peptides from the cleavage sites

		int minLength = Settings.getMinPepLength();
		int maxLength = Settings.getMaxPepLength();

		// For each start site, later end sites are tried in order. Each peptide added raises the
		// site count of the end's rule, and the inner loop stops once that count exceeds
		// getMissed. The counts are reset for every start.
		for (int i = 0; i < proteinSite.size(); i++)
		{
			for (int j = 0; j < sites.size(); j++)
			{
				sites.get(j).clearSiteCount();
			}
			for (int j = i + 1; j < proteinSite.size(); j++)
			{
				ProteinSite siteA = proteinSite.get(i);
				ProteinSite siteB = proteinSite.get(j);
				String tempPep = sequence.substring(siteA.getCleavageSite(), siteB.getCleavageSite());

				if (tempPep.length() >= minLength && tempPep.length() <= maxLength)
				{
					// A peptide end that is not a protein end gets '[' or ']'; '{' and '}' already
					// mark the protein termini.
					if (((tempPep.charAt(0) != '{') && (tempPep.charAt(0) != '['))) 
					{
						tempPep = "[" + tempPep;
					}
					if (((tempPep.charAt(tempPep.length() - 1) != '}') && (tempPep.charAt(tempPep.length() - 1) != ']'))) 
					{
						tempPep = tempPep + "]";
					}

					// Bit 2 marks a forbidden start site with cutAt 0, and bit 1 a forbidden end
					// site with cutAt above 0. addPeptide receives the value together with the
					// peptide.
					byte exclude = 0;

					if (siteA.getForbidden() && siteA.getProteaseSite().getCutAt() == 0)
					{
						exclude += 2;
					}
					if (siteB.getForbidden() && siteB.getProteaseSite().getCutAt() > 0)
					{
						exclude += 1;
					}

					// Positions are inclusive: a peptide between cleavage positions 5 and 12 is
					// stored as 5 to 11.
					PeptidePosition pos = new PeptidePosition(id, proteinSite.get(i).getCleavageSite(), proteinSite.get(j).getCleavageSite() - 1);

					int added = this.db.addPeptide(tempPep, decoy, exclude, pos);
					// TOO_HEAVY stops this start site, since later ends only lengthen the peptide.
					// TOO_LIGHT is logged as an unrecognised sequence, and the loop goes on.
					if (added == Database.TOO_HEAVY)
					{
						break;
					}
					if (added == Database.TOO_LIGHT){
						System.out.println("Peptide sequence not recognized: " + tempPep);
					}

					proteinSite.get(j).getProteaseSite().addSiteCount();

					if (proteinSite.get(j).getProteaseSite().getSiteCount() > proteinSite.get(j).getProteaseSite().getMissed())
					{
						break;
					}
				}
			}
		}

	}

	/**
	 * Uses the same cleavage sites as digest. From each site it takes lengths from min up to max -
	 * 1 on both sides, adding the piece that ends at the site and the piece that starts there,
	 * with no exclusion bits.
	 */
	private void semiUnspecificDigest(Protein protein, int decoy)
	{
		int min = Settings.getMinPepLength();
		int max = Settings.getMaxPepLength();
		int id = protein.getProteinID();

		ArrayList<ProteaseSite> sites = new ArrayList<>();
		ArrayList<ProteinSite> proteinSite = new ArrayList<>();
		sites.add(new ProteaseSite("?{", 1, " ", false));
		sites.add(new ProteaseSite("}?", 1, " ", false));
		sites.addAll(Settings.sites);

		String sequence = protein.getSequence();
		proteinSite.add(new ProteinSite(sites.get(0), 0));
		proteinSite.add(new ProteinSite(sites.get(1), sequence.length()));
		for (int i = 1; i < sequence.length() - 1; i++)
		{
			for (int j = 2; j < sites.size(); j++)
			{
				ProteaseSite site = sites.get(j);
				int ls = site.getSite().length();
				boolean blocked = false;

				int block = site.getCutAt();
				if (block == 0) block = -1;
				if ((i + block) >= 0 && (i + block + 1) < sequence.length() && site.getBlocked().equals(sequence.substring(i + block, i + block + 1)))
				{
					blocked = true;
				}
				if (i + site.getCutAt() + ls < sequence.length() - 1 && i + site.getCutAt() > 1)
				{

					if (site.getSite().equals(sequence.substring(i, i + ls)) && !blocked)
					{
						proteinSite.add(new ProteinSite(site, i + site.getCutAt()));
					}
				}
			}
		}

		//Sorted and cleaned
		Collections.sort(proteinSite, new SortSites());
		ProteinSite lastSite = Core.lastElement(proteinSite);

		for (int i = proteinSite.size() - 2; i >= 0; i--)
		{
			ProteinSite thisSite = proteinSite.get(i);

			if (lastSite.getCleavageSite() == thisSite.getCleavageSite())
			{
				proteinSite.get(i).setForbidden(lastSite.getForbidden() && thisSite.getForbidden());
				proteinSite.remove(i + 1);
			}
			lastSite = proteinSite.get(i);
		}

		//Finds all peptides from the cleavage sites
		for (ProteinSite site : proteinSite)
		{
			int cleavageSite = site.getCleavageSite();
			for (int a = min; a < max; a++)
			{
				String tempPep = null;
				// Both flags start true for each length, so the loop ends only when the pieces on
				// both sides are too heavy at the same length.
				boolean minus = true;
				boolean plus = true;

				if (minus)
				{
					try
					{
						// A window that runs past either end of the sequence makes substring
						// throw, and the empty catch skips that side for this length.
						tempPep = sequence.substring(cleavageSite - a, cleavageSite);
						if (((tempPep.charAt(0) != '{') && (tempPep.charAt(0) != '[')))
						{
							// A piece of length 1 without a leading bracket gets '{'; longer
							// pieces get '['.
							if (a > 1)
							{
								tempPep = "[" + tempPep;
							}
							else
							{
								tempPep = "{" + tempPep;
							}
						}
						if (((tempPep.charAt(tempPep.length() - 1) != '}') && (tempPep.charAt(tempPep.length() - 1) != ']'))) 
						{
							tempPep = tempPep + "]";
						}

						PeptidePosition pos = new PeptidePosition(id, cleavageSite - a, cleavageSite - 1);

						if (this.db.addPeptide(tempPep, decoy, (byte) 0, pos) == Database.TOO_HEAVY)
						{
							minus = false;
						}
					}
					catch (Exception e)
					{
					}
				}

				if (plus)
				{
					try
					{
						tempPep = sequence.substring(cleavageSite, cleavageSite + a);
						if (((tempPep.charAt(0) != '{') && (tempPep.charAt(0) != '[')))
						{
							if (a > 1)
							{
								tempPep = "[" + tempPep;
							}
							else
							{
								tempPep = "{" + tempPep;
							}
						}

						if (((tempPep.charAt(tempPep.length() - 1) != '}') && (tempPep.charAt(tempPep.length() - 1) != ']'))) 
						{
							tempPep = tempPep + "]";
						}
						PeptidePosition pos = new PeptidePosition(id, cleavageSite, cleavageSite + a - 1);

						if (this.db.addPeptide(tempPep, decoy, (byte) 0, pos) == Database.TOO_HEAVY)
						{
							plus = false;
						}
					}
					catch (Exception e)
					{
					}
				}

				if (!minus && !plus)
				{
					break;
				}
			}
		}
	}

	/**
	 * Adds every substring that starts at index 1 or later and ends before the last character,
	 * with lengths from min to max. For length 10, min 3 and max 5, the start at 1 gives pieces of
	 * 3, 4 and 5 residues. A TOO_HEAVY result ends the lengths for that start.
	 */
	private void unspecificDigest(Protein protein, int decoy)
	{
		int min = Settings.getMinPepLength();
		int max = Settings.getMaxPepLength();
		int id = protein.getProteinID();

		String sequence = protein.getSequence();
		for (int a = 1; a < sequence.length() - min; a++)
		{
			for (int b = a + min; b < sequence.length() && b <= a + max; b++)
			{
				String tempPep = sequence.substring(a, b);
				if (((tempPep.charAt(0) != '{') && (tempPep.charAt(0) != '['))) 
				{
					// A piece starting at index 1 begins right after the first character of the
					// stored sequence and gets '{'; others get '['.
					if (a > 1)
					{
						tempPep = "[" + tempPep;
					}
					else
					{
						tempPep = "{" + tempPep;
					}
				}

				if (((tempPep.charAt(tempPep.length() - 1) != '}') && (tempPep.charAt(tempPep.length() - 1) != ']'))) 
				{
					tempPep = tempPep + "]";
				}

				PeptidePosition pos = new PeptidePosition(id, a, b - 1);

				int result = this.db.addPeptide(tempPep, decoy, (byte) 0, pos);
				if (result == Database.TOO_HEAVY)
				{
					break;
				}
			}
		}
	}

	/**
	 * A copy of its own for a task, sharing the ions: tasks on other threads score the same
	 * database peptide.
	 */
	private static Peptide taskCopy(Peptide pep)
	{
		// calculateIons runs on the database peptide first, so the copy is made from a peptide
		// whose ions exist.
		pep.calculateIons();
		return new Peptide(pep);
	}

	/**
	 * PROTEOME_MODE search for one spectrum and charge. It scores single peptides whose masses the
	 * spectrum suggests through findMatchingPeptides, pairs each one that reaches minPepScore with
	 * partners that complete the precursor mass, and queues scoring for target candidates ordered
	 * by their weaker pep score, up to 1000 of them.
	 */
	private class ProteomeWideAnalysis implements Callable<Double>
	{
		private final Spectrum spec;
		
		private final CrossLinker xl;
		private final CrossLinker heavyXl;

		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;

		private final UUID id;

		private ProteomeWideAnalysis(Spectrum spectrum, CrossLinker xl, CrossLinker heavyXl, 
				SwingWorker<Void, Void> task, long start, int type)
		{
			this.spec = spectrum;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;

			id = UUID.randomUUID();
			// Registered in the constructor, which runs on the submitting thread, so the task
			// counts as running from before submission until the end of call.
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception
		{
			int candidates = 0;
			
			ArrayList<Molecule> deadEndMolecules = this.xl.getDeadEndMolecule();
			
			// One pass for light, and a second pass for heavy only when the linker is
			// isotope-coded.
			int iterations = this.xl.isIsotopicallyCoded() ? 1 : 0;
			for (int it = 0; it <= iterations; it++) {
				boolean isLight = (it == 0);
				
				double xlMass = this.xl.getRealMass(isLight);
				double precursorMass = this.spec.getRealMass();
				
				// MS2 tolerance in Da, taken from the precursor mass: 20 ppm of 3000 Da gives 0.06
				// Da.
				double devMs2 = precursorMass * (ms2Precision / 1e6);
				
				LinkedHashSet<Candidate> spectrumCandidates;
				
				// This pass only searches when the MS2 unit setting is on and the linker has
				// essential mod sites on both sides. Otherwise it adds nothing.
				if (Settings.getMS2Unit() && this.xl.getEssentialModSite1(isLight).size() > 0 
						&& this.xl.getEssentialModSite2(isLight).size() > 0)
				{
				spectrumCandidates = new LinkedHashSet<>();
				
				ArrayList<Double> pepMasses = spec.findMatchingPeptides(isLight);			
				HashSet<Peptide> possiblePeptides = new HashSet<>();
				
				if (Settings.getIntraPeptidal())
				{
					// Intra-peptide case: peptides whose mass matches precursor minus linker
					// within devMs2 are scored alone and become candidates when their pep score
					// reaches minPepScore.
					double min = precursorMass - xlMass - devMs2;
					double max = precursorMass - xlMass + devMs2;
					ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
					
					for (Peptide pep : peps)
					{
						pep = taskCopy(pep);
						Core core = new Core(pep, spec);
						core.setIonType();

						double score = core.getPepScore();
						pep.setPepScore(score);
						
						// Every scored peptide is recorded under type 3, as decoy or target
						// according to its decoy value. These scores feed the pep-level decoy
						// analysis.
						if (pep.getDecoy() != 0)
						{
							decoyContainer.addDecoy(score, 1, 1, spec.getUUID(), 3, pep.getDecoy());
							
						}else{
							decoyContainer.addData(score, 1, 1, spec.getUUID(), 3);
						}
						
						if (score >= minPepScore){
							Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);

							if (tempCandidate.isValidCandidate()) {
								spectrumCandidates.add(tempCandidate);
							}
						}
					}
				}
				
				for (double pepMass : pepMasses)
				{			
					// ms2Recalibration shifts both window bounds by the same absolute amount.
					double min = pepMass - devMs2 + ms2Recalibration;
					double max = pepMass + devMs2 + ms2Recalibration;
					ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
					
					for (Peptide pep : peps)
					{
						pep = taskCopy(pep);
						Core core = new Core(pep, spec);
						core.setIonType();

						double score = core.getPepScore();
						pep.setPepScore(score);
						
						if (pep.getDecoy() != 0)
						{
							decoyContainer.addDecoy(score, 1, 1, spec.getUUID(), 3, pep.getDecoy());
							
						}else{
							decoyContainer.addData(score, 1, 1, spec.getUUID(), 3);
						}
					
						
						if (score >= minPepScore){
							// Only peptides reaching minPepScore can become peptide A of a pair.
							possiblePeptides.add(pep);
							pep.calculateIons();							
						}
					}
				}
				
				
				if (possiblePeptides.size() > 0)
				{					
					for (Peptide pepA : possiblePeptides)
					{				
						// Partner mass is precursor minus linker minus peptide A plus one proton:
						// 3000 − 150 − 1400 + 1.007 gives a window around 1451.007.
						double mB = precursorMass - xlMass - pepA.getRealMass() 
								+ Settings.ProtonRealMass() ;
							
						double min = mB - devMs2 + ms2Recalibration;
						double max = mB + devMs2 + ms2Recalibration;
						
						if (Settings.getDeadEnd()){
							// Dead-end molecules are compared with the partner window shifted down
							// by one proton.
							double deadEndMin = min - Settings.ProtonRealMass();
							double deadEndMax = max - Settings.ProtonRealMass();

							for (Molecule deadEndMolecule : deadEndMolecules) {
								if (deadEndMolecule.getRealMass() >= deadEndMin && deadEndMolecule.getRealMass() <= deadEndMax){
									Candidate tempCandidate = new Candidate(pepA, isLight ? xl : heavyXl, 
											Candidate.DEADEND, deadEndMolecule);

									if (tempCandidate.isValidCandidate()) {
										spectrumCandidates.add(tempCandidate);
									}
								}
							}		
						}

						ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
						for (Peptide pepB : peps)
						{
							pepB = taskCopy(pepB);
							Core core = new Core(pepB, spec);
							core.setIonType();

							double score = core.getPepScore();
							pepB.setPepScore(score);

							if (pepB.getDecoy() != 0)
							{
								decoyContainer.addDecoy(score, 1, 1, spec.getUUID(), 3, pepB.getDecoy());
								
							}else{
								decoyContainer.addData(score, 1, 1, spec.getUUID(), 3);
							}
							
							if (score >= minPepScore){
								// The pair is accepted only when the full MS1 relative error,
								// minus msRecalibration, is below usedPrecision ppm. At 3000 Da
								// and 10 ppm the summed mass may be off by less than 0.03 Da.
								if (Math.abs((precursorMass - (pepA.getRealMass() + pepB.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass 
										- msRecalibration) < usedPrecision / 1e6)
								{
									Candidate tempCandidate = new Candidate(pepA, pepB, isLight ? xl : heavyXl); 
									
									if (tempCandidate.isValidCandidate()) {
										spectrumCandidates.add(tempCandidate);
									}
								}
							}
						}
					}
				}
				
				ArrayList<Candidate> allCandidates = new ArrayList<Candidate>(spectrumCandidates);
				// Sorted by the weaker pep score of each candidate, then by the stronger, both
				// descending, so the cap below keeps the best-supported candidates.
				Collections.sort(allCandidates, new Comparator<Candidate>()
						{
					public int compare(Candidate o1, Candidate o2)
					{
						double pA1 = o1.getPeptide(true).getPepScore();
						double pB1 = o1.getPeptide(false).getPepScore();
						
						double pA2 = o2.getPeptide(true).getPepScore();
						double pB2 = o2.getPeptide(false).getPepScore();
						
						Double min1 = Math.min(pA1, pB1);
						Double min2 = Math.min(pA2, pB2);
						
						if (!min1.equals(min2))
						{
							return min2.compareTo(min1);
						}
						else
						{
							Double max1 = Math.max(pA1, pB1);
							Double max2 = Math.max(pA2, pB2);
							return max2.compareTo(max1);

						}

					}
						});

				for (Candidate tempCandidate : allCandidates)
				{						
					// Decoy candidates go to DecoyAnalysis and are not counted toward the cap.
					// Each target gets an identifier from the shared counter.
					if (tempCandidate.getDecoy() != 0)
					{
						Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start, mode);
						final Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
						
					}else{
						int identifier = candidateCount.incrementAndGet();
						candidates++;
						
						UUID id = spec.getUUID();
						
						if (type == TYPE_STANDARD) {
							// A spectrum is registered once per UUID. With save-to-temp on, its
							// existing temp file is used; otherwise it is written now with the
							// prefix "PW".
							if (exportSpectra.get(id) == null)
							{
								if (Settings.getSaveSpectraToTemp()) 
								{
									exportSpectra.put(spec.getUUID(), spec.getTempFile());
								}
								else
								{
									exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "PW"));
								}
							}
						}
						
						// Submitted from inside a worker. When the queue is full, CallerRunsPolicy
						// runs the DataAnalysis on this thread before the loop goes on.
						Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, identifier);
						final Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
						
						if (mode == MODE_STANDARD)
						{
							((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount.get());
						}
					}
					
					// Stops after 1000 target candidates. candidates is not reset between the
					// light and heavy passes, so the count carries over.
					if (candidates >= 1e3) 
					{
						break;
					}
				}
				
			}
		}
			
			// A spectrum that yielded no target candidate has its temp file removed. The empty
			// catch covers spectra that have no temp file.
			if (candidates == 0)
			{
				try
				{
					spec.getTempFile().toFile().delete();
				}
				catch (Exception e1)
				{
				}
			}		
			// Removed last, so performAnalysisThreads waits until every candidate from this
			// spectrum has been submitted.
			runningTasks.remove(this.id);
			return 0.;
		}
	}
	
	/**
	 * QUADRATIC_MODE search for one spectrum and charge. It walks the sorted peptide list and
	 * tests dead-end, intra-peptide and pair masses against the precursor at MS1 tolerance,
	 * queuing each valid candidate at once without pep scoring or a cap.
	 */
	private class QuadraticModeAnalysis implements Callable<Double>
	{
		private final Spectrum spec;
		private final CrossLinker xl;
		private final CrossLinker heavyXl;

		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;

		private final UUID id;

		private QuadraticModeAnalysis(Spectrum spectrum, CrossLinker xl, CrossLinker heavyXl,
				SwingWorker<Void, Void> task, long start, int type)
		{
			this.spec = spectrum;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;

			id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception
		{			
			int candidates = 0;

			double precursorMass = spec.getRealMass();
			// MS1 tolerance in Da: 10 ppm of 2500 Da gives 0.025.
			double dev = precursorMass * (usedPrecision / 1e6);
			
			double minMass = db.getMinMass();
			double maxMass = db.getMaxMass();
			
			int peptideCount = db.getPeptideCount();
			
			ArrayList<Molecule> deadEndMolecules = this.xl.getDeadEndMolecule();
			int iterations = this.xl.isIsotopicallyCoded() ? 1 : 0;
			for (int it = 0; it <= iterations; it++) {
				boolean isLight = (it == 0);
				
				double xlMass = this.xl.getRealMass(isLight);
				
				// Upper start for the partner scan. It moves down to the highest matching partner
				// found for an earlier i: as peptide i gets heavier, the needed partner gets
				// lighter, so higher indices can be skipped. It is reset for each light or heavy
				// pass.
				int jP2 = peptideCount - 1;
				for (int i = 0; i < peptideCount; i++)
				{
					double pepIMass = peptideMasses.get(i);

					//Finds all pairs
					if (Settings.getDeadEnd()){
						for (Molecule deadEndMolecule : deadEndMolecules) {
							// The proton added here is subtracted again in the test below, so the
							// molecule enters with its plain mass.
							double deadEndMass = deadEndMolecule.getRealMass() + Settings.ProtonRealMass();
							if (Math.abs(((precursorMass - (pepIMass + deadEndMass + xlMass - Settings.ProtonRealMass())) / precursorMass) 
									- msRecalibration) < usedPrecision / 1e6)
							{
								Peptide pepI  = db.getPeptide(i);
								Candidate tempCandidate = new Candidate(pepI, isLight ? xl : heavyXl, 
										Candidate.DEADEND, deadEndMolecule);
								
								if (tempCandidate.isValidCandidate()) {
									if (tempCandidate.getDecoy() != 0)
									{
										System.out.println(Core.getDate() + "Decoy-dead-end identified: " + tempCandidate.toString());
										
										Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start, mode);
										final Future<Double> submit = executor.submit(worker);
										executionList.add(submit);
										
									}else{
										int identifier = candidateCount.incrementAndGet();
										candidates++;
										
										UUID id = spec.getUUID();
										
										if (type == TYPE_STANDARD) {
											if (exportSpectra.get(id) == null)
											{
												if (Settings.getSaveSpectraToTemp()) 
												{
													exportSpectra.put(spec.getUUID(), spec.getTempFile());
												}
												else
												{
													exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "quadratic"));

												}
											}
										}
										
										System.out.println(Core.getDate() + "Candidate-dead-end identified: " + tempCandidate.toString());
										
										Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, identifier);
										final Future<Double> submit = executor.submit(worker);
										executionList.add(submit);
										
										if (mode == MODE_STANDARD)
										{
											((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount.get());
										}
									}	
									
								}
							}
						}
					}

					// The intra-peptide test uses peptide plus linker mass, with no proton term.
					if (Settings.getIntraPeptidal() 
							&& Math.abs(((precursorMass - (pepIMass + xlMass)) / precursorMass) - msRecalibration) < usedPrecision / 1e6)
					{
						Peptide pepI  = db.getPeptide(i);
						Candidate tempCandidate = new Candidate(pepI, isLight ? xl : heavyXl, Candidate.INTRAPEPTIDE, null);

						if (tempCandidate.isValidCandidate()) {
							if (tempCandidate.getDecoy() != 0)
							{
								System.out.println(Core.getDate() + "Decoy-intrapeptidal identified: " +
										tempCandidate.toString());
								
								Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start, mode);
								final Future<Double> submit = executor.submit(worker);
								executionList.add(submit);

							}else{

								int identifier = candidateCount.incrementAndGet();
								candidates++;

								UUID id = spec.getUUID();

								if (type == TYPE_STANDARD) {
									if (exportSpectra.get(id) == null)
									{
										if (Settings.getSaveSpectraToTemp()) 
										{
											exportSpectra.put(spec.getUUID(), spec.getTempFile());
										}
										else
										{
											exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "quadratic"));

										}
									}
								}
								System.out.println(Core.getDate() + "Candidate-intrapeptidal identified: " +
										tempCandidate.toString());
								
								Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, identifier);
								final Future<Double> submit = executor.submit(worker);
								executionList.add(submit);
								
								if (mode == MODE_STANDARD)
								{
									((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount.get());
								}
							}
						}

					}
					
					// Mass of the partner that would complete the precursor. The scan only runs
					// when it lies strictly inside the database's mass range.
					double searchMass = precursorMass - (pepIMass + xlMass - Settings.ProtonRealMass());

					boolean foundJP2 = false;
					if (searchMass < maxMass && searchMass > minMass)
					{				
						// Scanning down to i tests each unordered pair once and lets a peptide
						// pair with itself.
						for (int j = jP2; j >= i; j--)
						{
							double pepJMass = peptideMasses.get(j);				 

							if (Math.abs((searchMass - pepJMass) / precursorMass - msRecalibration) < usedPrecision / 1e6)
							{
								if (!foundJP2)
								{
									foundJP2 = true;
									jP2 = j;
								}
								Peptide pepI  = db.getPeptide(i);
								Peptide pepJ  = db.getPeptide(j);
								Candidate tempCandidate = new Candidate(pepI, pepJ, isLight ? xl : heavyXl);
								
								if (tempCandidate.isValidCandidate()) {
									// Ions are prepared on the shared database peptides here, in
									// the search task, before the scoring task is queued.
									pepI.calculateIons();
									pepJ.calculateIons();

									if (tempCandidate.getDecoy() != 0)
									{
										Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start, mode);
										final Future<Double> submit = executor.submit(worker);
										executionList.add(submit);
										
									}else{
										int identifier = candidateCount.incrementAndGet();
										candidates++;
										
										UUID id = spec.getUUID();
										
										if (type == TYPE_STANDARD) {
											if (exportSpectra.get(id) == null)
											{
												if (Settings.getSaveSpectraToTemp()) 
												{
													exportSpectra.put(spec.getUUID(), spec.getTempFile());
												}
												else
												{
													exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "quadratic"));
												}
											}
										}
										
										Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, identifier);
										final Future<Double> submit = executor.submit(worker);
										executionList.add(submit);
										
										if (mode == MODE_STANDARD)
										{
											((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount.get());
										}
									}

								}
							}

							// Masses fall as j decreases. Once the partner is lighter than the
							// target, shifted by the MS1 recalibration, by more than 1.1 times the
							// tolerance window, no lower index can match.
							if (pepJMass < searchMass - precursorMass * msRecalibration - 1.1 * dev) break;
						}
					}
				}
			}

			if (candidates == 0)
			{
				try
				{
					spec.getTempFile().toFile().delete();
				}
				catch (Exception e1)
				{
				}
			}
			
			runningTasks.remove(this.id);
			return 0.;
		}
	}

	/**
	 * RISE_MODE search for one spectrum and charge. It uses the mass pairs that findRiseTrigger
	 * reports to choose peptide A and B masses, forms dead-end, intra-peptide and pair candidates
	 * from the database, and queues every valid one without pep scoring, sorting or a cap.
	 */
	private class RiseModeAnalysis implements Callable<Double>
	{
		private final Spectrum spec;
		
		private final CrossLinker xl;
		private final CrossLinker heavyXl;

		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;

		private final UUID id;

		private RiseModeAnalysis(Spectrum spectrum, CrossLinker xl, CrossLinker heavyXl,
				SwingWorker<Void, Void> task, long start, int type)
		{
			this.spec = spectrum;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;

			id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception
		{
			int candidates = 0;
		
			int iterations = this.xl.isIsotopicallyCoded() ? 1 : 0;
			for (int it = 0; it <= iterations; it++) {
				boolean isLight = (it == 0);
				
				if (Settings.getMS2Unit() && this.xl.getEssentialModSite1(isLight).size() > 0 
						&& this.xl.getEssentialModSite2(isLight).size() > 0)
				{
					int maxFalse = Settings.getMaxFalse();
					ArrayList<Molecule> deadEndMolecules = this.xl.getDeadEndMolecule();
					
					double xlMass = this.xl.getRealMass(isLight);
					double precursorMass = this.spec.getRealMass();
					double dev = precursorMass * (usedPrecision / 1e6);
					double devMs2 = precursorMass * (ms2Precision / 1e6);
					
					
					// null means no trigger pairs were found. The spectrum then adds nothing and
					// is not counted in spectraWithPair.
					ArrayList<Spectrum.MassPair> pairs = spec.findRiseTrigger(maxFalse, isLight);
					if (pairs != null)
					{
						LinkedHashSet<Candidate> spectrumCandidates = new LinkedHashSet<>();
						HashSet<Peptide> possiblePeptideA = new HashSet<>();
						HashSet<Peptide> possiblePeptideB = new HashSet<>();
						spectraWithPair.incrementAndGet();
						for (Spectrum.MassPair pair : pairs)
						{
							double pepMassA = pair.getMassA();
							double pepMassB = pair.getMassB();
							
							if (Settings.getDeadEnd())
							{
								for (Molecule deadEndMolecule : deadEndMolecules)
								{
									double deadEndMass = deadEndMolecule.getRealMass();

									// An A mass exactly equal to a dead-end molecule plus a proton
									// marks a dead-end. The peptide is then looked up from the
									// precursor at MS1 tolerance dev, not at MS2 tolerance.
									if (pepMassA == deadEndMass + Settings.ProtonRealMass())
									{
										double min = precursorMass - xlMass - deadEndMass - dev;
										double max = precursorMass - xlMass - deadEndMass + dev;
										ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
										
										for (Peptide pep : peps)
										{
											Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl, Candidate.DEADEND,
													deadEndMolecule);

											if (tempCandidate.isValidCandidate()) {
												spectrumCandidates.add(tempCandidate);
											}
										}
									}
								}
							}
							
							// An A mass of exactly 0 marks the intra-peptide case.
							if (Settings.getIntraPeptidal() && pepMassA == 0)
							{
								double min = precursorMass - xlMass - dev;
								double max = precursorMass - xlMass + dev;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								
								for (Peptide pep : peps) {
									Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl, Candidate.INTRAPEPTIDE, 
											null);

									if (tempCandidate.isValidCandidate()) {
										spectrumCandidates.add(tempCandidate);
									}									
								}				
							}

							// Peptides in the MS2 windows around the A and B masses collect into
							// two sets. Every A–B combination is checked against the precursor
							// below.
							double min = pepMassA - devMs2 + ms2Recalibration;
							double max = pepMassA + devMs2 + ms2Recalibration;
							ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
							
							for (Peptide pep : peps)
							{							
								possiblePeptideA.add(pep);
								pep.calculateIons();
							}
							
							min = pepMassB - devMs2 + ms2Recalibration;
							max = pepMassB + devMs2 + ms2Recalibration;
							peps = db.getPeptidesByMass(min, max);
							
							for (Peptide pep : peps)
							{							
								possiblePeptideB.add(pep);
								pep.calculateIons();
							}							
						}
						
						for (Peptide pep1 : possiblePeptideA)
						{
							for (Peptide pep2 : possiblePeptideB)
							{

								if (Math.abs((precursorMass - (pep1.getRealMass() + pep2.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass
										- msRecalibration) < usedPrecision / 1e6)
								{
									Candidate tempCandidate = new Candidate(pep1, pep2, isLight ? xl : heavyXl); 

									if (tempCandidate.isValidCandidate()) {
										spectrumCandidates.add(tempCandidate);
									}
								}									
							}
						}

						ArrayList<Candidate> allCandidates = new ArrayList<Candidate>(spectrumCandidates);
						// Queued in insertion order of the LinkedHashSet, pair by pair, with the
						// two-peptide candidates last.
						for (Candidate tempCandidate : allCandidates)
						{
							if (tempCandidate.getDecoy() != 0)
							{
								Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start, mode);
								final Future<Double> submit = executor.submit(worker);
								executionList.add(submit);

							}else{
								int identifier = candidateCount.incrementAndGet();
								candidates++;

								UUID id = spec.getUUID();

								if (type == TYPE_STANDARD) {
									if (exportSpectra.get(id) == null)
									{
										if (Settings.getSaveSpectraToTemp()) 
										{
											exportSpectra.put(spec.getUUID(), spec.getTempFile());
										}
										else
										{
											exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "RISE"));
										}
									}
								}

								Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, identifier);
								final Future<Double> submit = executor.submit(worker);
								executionList.add(submit);

								if (mode == MODE_STANDARD) 
								{
									((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount.get());
								}
							}
						}
					}
				}	
			}

			if (candidates == 0)
			{
				try
				{
					spec.getTempFile().toFile().delete();
				}
				catch (Exception e1)
				{
				}
			}
			
			runningTasks.remove(this.id);
			return 0.;
	}

	}
	
	/**
	 * RISEUP_MODE search for one spectrum and charge. Candidates built as in RISE mode are kept
	 * only if both peptides score at least 2. Pairs found as in PROTEOME_MODE with a pep score
	 * floor of 2 are then added, the union is sorted by weaker and then stronger pep score, and up
	 * to 1000 targets are queued.
	 */
	private class RISEUPAnalysis implements Callable<Double>
	{
		private final Spectrum spec;
		
		private final CrossLinker xl;
		private final CrossLinker heavyXl;

		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int type;

		private final UUID id;

		private RISEUPAnalysis(Spectrum spectrum, CrossLinker xl, CrossLinker heavyXl,
				SwingWorker<Void, Void> task, long start, int type)
		{
			this.spec = spectrum;
			this.xl = xl;
			this.heavyXl = heavyXl;
			this.task = task;
			this.start = start;
			this.type = type;

			id = UUID.randomUUID();
			runningTasks.add(id);
		}

		@Override
		public Double call() throws Exception
		{			
			int candidates = 0;
			
			int iterations = this.xl.isIsotopicallyCoded() ? 1 : 0;
			for (int it = 0; it <= iterations; it++) {
				boolean isLight = (it == 0);
				
				// New for each light or heavy pass; filled only when trigger pairs are found.
				LinkedHashSet<Candidate> RISECandidates = new LinkedHashSet<>();
						
				if (Settings.getMS2Unit() && this.xl.getEssentialModSite1(isLight).size() > 0 
						&& this.xl.getEssentialModSite2(isLight).size() > 0)
				{
					int maxFalse = Settings.getMaxFalse();
					ArrayList<Molecule> deadEndMolecules = this.xl.getDeadEndMolecule();
					
					double xlMass = this.xl.getRealMass(isLight);
					double precursorMass = this.spec.getRealMass();
					double dev = precursorMass * (usedPrecision / 1e6);
					double devMs2 = precursorMass * (ms2Precision / 1e6);
					
					ArrayList<Spectrum.MassPair> pairs = spec.findRiseTrigger(maxFalse, isLight);
					if (pairs != null)
					{
						HashSet<Peptide> possiblePeptideA = new HashSet<>();
						HashSet<Peptide> possiblePeptideB = new HashSet<>();
						spectraWithPair.incrementAndGet();
						for (Spectrum.MassPair pair : pairs)
						{
							double pepMassA = pair.getMassA();
							double pepMassB = pair.getMassB();
							
							if (Settings.getDeadEnd())
							{
								for (Molecule deadEndMolecule : deadEndMolecules)
								{
									double deadEndMass = deadEndMolecule.getRealMass();

									if (pepMassA == deadEndMass + Settings.ProtonRealMass())
									{
										double min = precursorMass - xlMass - deadEndMass - dev;
										double max = precursorMass - xlMass - deadEndMass + dev;
										ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
										
										for (Peptide pep : peps)
										{
											Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl, Candidate.DEADEND,
													deadEndMolecule);

											if (tempCandidate.isValidCandidate()) {
												RISECandidates.add(tempCandidate);												
											}
										}
									}
								}
							}
							
							if (Settings.getIntraPeptidal() && pepMassA == 0)
							{
								double min = precursorMass - xlMass - dev;
								double max = precursorMass - xlMass + dev;
								ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
								
								for (Peptide pep : peps) {
									Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl, Candidate.INTRAPEPTIDE,
											null);

									if (tempCandidate.isValidCandidate()) {
										RISECandidates.add(tempCandidate);
									}									
								}				
							}

							double min = pepMassA - devMs2 + ms2Recalibration;
							double max = pepMassA + devMs2 + ms2Recalibration;
							ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
							
							for (Peptide pep : peps)
							{							
								possiblePeptideA.add(pep);
								pep.calculateIons();
							}
							
							min = pepMassB - devMs2 + ms2Recalibration;
							max = pepMassB + devMs2 + ms2Recalibration;
							peps = db.getPeptidesByMass(min, max);
							
							for (Peptide pep : peps)
							{							
								possiblePeptideB.add(pep);
								pep.calculateIons();
							}							
						}
						
						for (Peptide pep1 : possiblePeptideA)
						{
							for (Peptide pep2 : possiblePeptideB)
							{

								if (Math.abs((precursorMass - (pep1.getRealMass() + pep2.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass
										- msRecalibration) < usedPrecision / 1e6)
								{
									Candidate tempCandidate = new Candidate(pep1, pep2, isLight ? xl : heavyXl); 

									if (tempCandidate.isValidCandidate()) {
										RISECandidates.add(tempCandidate);
									}
								}									
							}
						}							
					}
				}
				
				// Scores the peptides of each RISE candidate on the spectrum. The iterator is used
				// so candidates can be removed during the walk. A peptide scoring below 2 removes
				// the candidate, and the remaining peptide is not scored.
				for (Iterator<Candidate> iter = RISECandidates.iterator(); iter.hasNext();)
				{
					Candidate cand = iter.next();
					
					for (int b = 0; b <= 1; b++)
					{
						Peptide pep = cand.getPeptide(b == 1);
						Core core = new Core(pep, spec);
						core.setIonType();
						
						double score = core.getPepScore();
						pep.setPepScore(score);
						
						if (pep.getDecoy() != 0)
						{
							decoyContainer.addDecoy(score, 1, 1, spec.getUUID(), 3, pep.getDecoy());
							
						}else{
							decoyContainer.addData(score, 1, 1, spec.getUUID(), 3);
						}
						if (score < 2)
						{
							iter.remove();
							break;
						}
					}
				}
				
				
				double xlMass = this.xl.getRealMass(isLight);
				double precursorMass = this.spec.getRealMass();
				
				double devMs2 = precursorMass * (ms2Precision / 1e6);
				
				LinkedHashSet<Candidate> spectrumCandidates;
				
				if (Settings.getMS2Unit() && this.xl.getEssentialModSite1(isLight).size() > 0 
						&& this.xl.getEssentialModSite2(isLight).size() > 0)
				{
				spectrumCandidates = new LinkedHashSet<>();
				
				ArrayList<Double> pepMasses = spec.findMatchingPeptides(isLight);			
				HashSet<Peptide> possiblePeptides = new HashSet<>();
								
				for (double pepMass : pepMasses)
				{			
					double min = pepMass - devMs2 + ms2Recalibration;
					double max = pepMass + devMs2 + ms2Recalibration;
					ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
					
					for (Peptide pep : peps)
					{
						pep = taskCopy(pep);
						Core core = new Core(pep, spec);
						core.setIonType();

						double score = core.getPepScore();
						pep.setPepScore(score);
						
						if (pep.getDecoy() != 0)
						{
							decoyContainer.addDecoy(score, 1, 1, spec.getUUID(), 3, pep.getDecoy());
							
						}else{
							decoyContainer.addData(score, 1, 1, spec.getUUID(), 3);
						}
					
						
						// A fixed floor of 2 applies in this mode, where PROTEOME_MODE uses
						// minPepScore.
						if (score >= 2){
							possiblePeptides.add(pep);
							pep.calculateIons();							
						}
					}
				}
				
				
				if (possiblePeptides.size() > 0)
				{					
					for (Peptide pepA : possiblePeptides)
					{				
						double mB = precursorMass - xlMass - pepA.getRealMass() 
								+ Settings.ProtonRealMass() ;
							
						double min = mB - devMs2 + ms2Recalibration;
						double max = mB + devMs2 + ms2Recalibration;
						
						ArrayList<Peptide> peps = db.getPeptidesByMass(min, max);
						for (Peptide pepB : peps)
						{
							pepB = taskCopy(pepB);
							Core core = new Core(pepB, spec);
							core.setIonType();

							double score = core.getPepScore();
							pepB.setPepScore(score);

							if (pepB.getDecoy() != 0)
							{
								decoyContainer.addDecoy(score, 1, 1, spec.getUUID(), 3, pepB.getDecoy());
								
							}else{
								decoyContainer.addData(score, 1, 1, spec.getUUID(), 3);
							}
							
							if (score >= 2){
								if (Math.abs((precursorMass - (pepA.getRealMass() + pepB.getRealMass() + xlMass - Settings.ProtonRealMass())) / precursorMass 
										- msRecalibration) < usedPrecision / 1e6)
								{
									Candidate tempCandidate = new Candidate(pepA, pepB, isLight ? xl : heavyXl); 
									
									if (tempCandidate.isValidCandidate()) {
										spectrumCandidates.add(tempCandidate);
									}
								}
							}
						}
					}
				}
				
				ArrayList<Candidate> allCandidates = new ArrayList<Candidate>(spectrumCandidates);
				// The RISE candidates are appended after the pairs, and the sort below orders the
				// whole list.
				allCandidates.addAll(RISECandidates);
				Collections.sort(allCandidates, new Comparator<Candidate>()
						{
					public int compare(Candidate o1, Candidate o2)
					{
						double pA1 = o1.getPeptide(true).getPepScore();
						double pB1 = o1.getPeptide(false).getPepScore();
						
						double pA2 = o2.getPeptide(true).getPepScore();
						double pB2 = o2.getPeptide(false).getPepScore();
						
						Double min1 = Math.min(pA1, pB1);
						Double min2 = Math.min(pA2, pB2);
						
						if (!min1.equals(min2))
						{
							return min2.compareTo(min1);
						}
						else
						{
							Double max1 = Math.max(pA1, pB1);
							Double max2 = Math.max(pA2, pB2);
							return max2.compareTo(max1);

						}

					}
						});

				for (Candidate tempCandidate : allCandidates)
				{						
					if (tempCandidate.getDecoy() != 0)
					{
						Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start, mode);
						final Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
						
					}else{
						int identifier = candidateCount.incrementAndGet();
						candidates++;
						
						UUID id = spec.getUUID();
						
						if (type == TYPE_STANDARD) {
							if (exportSpectra.get(id) == null)
							{
								if (Settings.getSaveSpectraToTemp()) 
								{
									exportSpectra.put(spec.getUUID(), spec.getTempFile());
								}
								else
								{
									exportSpectra.put(spec.getUUID(), Spectrum.saveSpectrumToTemp(spec, tempFolder, "RISEUP"));
								}
							}
						}
						
						Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start, mode, type, identifier);
						final Future<Double> submit = executor.submit(worker);
						executionList.add(submit);
						
						if (mode == MODE_STANDARD)
						{
							((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount.get());
						}
					}
					
					// As in PROTEOME_MODE, the target count is shared by both passes.
					if (candidates >= 1e3) 
					{
						break;
					}
				}
				
			}
			}

			if (candidates == 0)
			{
				try
				{
					spec.getTempFile().toFile().delete();
				}
				catch (Exception e1)
				{
				}
			}
			
			runningTasks.remove(this.id);
			return 0.;

	}
	
	}




	/**
	 * Scores one target candidate against its spectrum. It lists the allowed link positions for
	 * the cross-link type, scores them with Core, and keeps the best by chance and then score. A
	 * Result line is written when the best score reaches the score cut-off, and the score is
	 * always recorded in the decoy container. For inclusion lists it only writes the candidate
	 * mass.
	 */
	private class DataAnalysis implements Callable<Double>
	{
		private final Candidate candidate;
		private final Spectrum spectrum;

		/**
		 * Starts at -100 so any real score replaces it. With no link positions this value is what
		 * reaches the decoy container.
		 */
		private double maxscore = -100;
		
		private final long start;
		private int identifier;
		private final SwingWorker<Void, Void> task;
		private final int mode;
		private final int type;

		private DataAnalysis(Candidate candidate, Spectrum spectrum,
				SwingWorker<Void, Void> task, long start, int mode, int type, int identifier)
		{
			this.candidate = candidate;
			this.spectrum = spectrum;

			this.task = task;
			this.start = start;

			this.identifier = identifier;

			this.mode = mode;
			this.type = type;
		}

		public Double call()
		{
			if (this.type != TYPE_INCLUSION_LIST) 
			{
				//All possible positions
				ArrayList<LinkPositions> linkPositions = new ArrayList<>();

				Peptide peptide1 = this.candidate.getPeptide(true);
				Peptide peptide2 = this.candidate.getPeptide(false);

				String pep1 = peptide1.getSequence();
				String pep2 = peptide2.getSequence();
				CrossLinker linker = this.candidate.getLinker();

				String xspec1 = linker.getSpecificity1();
				String xspec2 = linker.getSpecificity2();

				Core core = new Core(this.candidate, this.spectrum);
				// Fragments are compared with the configured ion types, so setIonType must come
				// before any compare or scoreSitesPairwise.
				core.setIonType();
				
				switch (this.candidate.getCrossLinkType())
				{
				case Candidate.DEADEND:
				{
					// Dead-end: each residue that either specificity accepts and the peptide does
					// not exclude gives a position paired with "x0". A residue in both
					// specificities is listed twice, and the pass below removes the later copy.
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++)
					{
						if (xspec1.contains(pep1.charAt(linkpos1) + "") && !peptide1.isExcluded(linkpos1))
						{
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
						}
						if (xspec2.contains(pep1.charAt(linkpos1) + "") && !peptide1.isExcluded(linkpos1))
						{
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
						}
					}
					
					// Walking from the end, an entry is removed when an earlier entry has the same
					// first position.
					for (int i = linkPositions.size() - 1; i >= 0; i--)
					{
						LinkPositions linkPosComp = linkPositions.get(i);
						for (int j = 0; j < i; j++)
						{
							LinkPositions linkPos = linkPositions.get(j);
							if (linkPosComp.getIntPos1() == linkPos.getIntPos1()) 

							{
								linkPositions.remove(i);
							}
						}
					}
					break;
				}

				case Candidate.INTRAPEPTIDE:
				{
					// Intra-peptide: ordered pairs of two different residues, the first in
					// specificity 1 and the second in specificity 2. The pass below drops an entry
					// whose reversed pair appears earlier, so K3–K7 and K7–K3 become one.
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++)
					{
						for (int linkpos2 = 0; linkpos2 < pep1.length(); linkpos2++)
						{
							if (xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep1.charAt(linkpos2) + "")
									&& linkpos1 != linkpos2 && !peptide1.isExcluded(linkpos1) && !peptide1.isExcluded(linkpos2))
							{
								linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, 
										pep1.charAt(linkpos2) + "" + linkpos2, true));

							}
						}
					}
					
					for (int i = linkPositions.size() - 1; i >= 0; i--)
					{
						LinkPositions linkPosComp = linkPositions.get(i);
						for (int j = 0; j < i; j++)
						{
							LinkPositions linkPos = linkPositions.get(j);
							if (linkPosComp.getIntPos1() == linkPos.getIntPos2() && linkPosComp.getIntPos2() == linkPos.getIntPos1())

							{
								linkPositions.remove(i);
							}

						}
					}
					break;
				}

				case Candidate.INTERPEPTIDE:
				{
					// Inter-peptide: every allowed residue pair across the two peptides. The last
					// argument is true when peptide 1 matched specificity 1 and peptide 2
					// specificity 2, and false for the swapped match.
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++)
					{
						for (int linkpos2 = 0; linkpos2 < pep2.length(); linkpos2++)
						{
							if (!peptide1.isExcluded(linkpos1) && !peptide2.isExcluded(linkpos2)) 
							{
								if (xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep2.charAt(linkpos2) + ""))
								{
									linkPositions.add(new LinkPositions(0, 
											pep1.charAt(linkpos1) + "" + linkpos1, pep2.charAt(linkpos2) + "" + linkpos2, true));

								}
								else if (xspec2.contains(pep1.charAt(linkpos1) + "") && xspec1.contains(pep2.charAt(linkpos2) + ""))
								{
									linkPositions.add(new LinkPositions(0,
											pep1.charAt(linkpos1) + "" + linkpos1, pep2.charAt(linkpos2) + "" + linkpos2, false));

								}
							}
						}
					}
					break;
				}

				}

				// Scoring every linkPos and saving the results
				int i;
				LinkPositions linkPos;
				LinkPositions bestLinkPos = null;
				double score;
				CoreResult cRes;
				try
				{
					// Pairwise site scoring runs on the whole list first. Its failures are
					// ignored, and the positions are still compared one by one.
					core.scoreSitesPairwise(linkPositions);
				}
				catch (Exception e)
				{}
				try
				{
					// Defaults to the first position; with an empty list it stays null.
					bestLinkPos = linkPositions.get(0);
				}
				catch (IndexOutOfBoundsException e)
				{
				}
				int bestChance = 0;
				CoreResult bestCoreResult = null;
				for (i = 0; i < linkPositions.size(); i++)
				{
					linkPos = linkPositions.get(i);
					score = 1;

					cRes = null;
					// With score depth 0, compare is skipped, every position scores 1, and the
					// choice rests on getChance alone. A missing CoreResult scores -1.
					if (Settings.getScoreDepth() > 0)
					{
						cRes = core.compare(linkPos, Settings.getIncludeInternalFragments());
						try
						{
							score = cRes.getScore();
						}
						catch (NullPointerException e)
						{
							score = -1;

						}
					}

					// A higher chance wins outright; at equal chance the higher score wins. Chance
					// 2 with score 10 therefore beats chance 1 with score 40.
					if (linkPos.getChance() == bestChance) 
					{
						if (score > this.maxscore) 
						{
							this.maxscore = score;
							bestLinkPos = linkPos;
							bestChance = linkPos.getChance();
							bestCoreResult = cRes;
						}
					}
					else if (linkPos.getChance() > bestChance) 
					{
						this.maxscore = score;
						bestLinkPos = linkPos;
						bestChance = linkPos.getChance();
						bestCoreResult = cRes;
					}
					
					// Stored as an int, so decimals are dropped.
					linkPos.setScore((int)score);
					
					linkPositions.set(i, linkPos);

					//Set Progress in Jobqueue or in StartFrame
					{
						long now = System.currentTimeMillis();
						long elapsed = now - start; 
						
						if (mode == MODE_BATCH)
						{
							((JobQueue.Task) task).setText("", elapsed);
							((JobQueue.Task) task).setThreadProgress();
						}
						else if (mode == MODE_STANDARD)
						{
							((StartFrame.ProgressBar.Task) task).setText("", elapsed);
							((StartFrame.ProgressBar.Task) task).setThreadProgress();
						}

					}


				}

				// save results
				if (this.maxscore >= Settings.getScoreCutOff()) 
				{
					// resultPw is shared by all workers. PrintWriter's println locks the writer,
					// so lines from parallel tasks do not interleave.
					Result res = new Result(this.candidate, this.spectrum, bestLinkPos.getScore(), 
							linkPositions, this.identifier, bestLinkPos);
					resultPw.println(res.toEntry());

				}

				// Every target candidate is recorded with its type, passing or not, so the FDR
				// compares full score distributions.
				decoyContainer.addData(this.maxscore, peptide1.getPepScore(), peptide2.getPepScore(), 
						spectrum.getUUID(), this.candidate.getCrossLinkType());
				
				if (Settings.getIncludeCoreResults() && bestCoreResult != null)
				{
					// Only the CoreResult of the chosen best position is written.
					coreResultPw.println(bestCoreResult.getPrintText(coreResultPw, this.spectrum, this.candidate));
				}


				return 0.;
			}
			else 
			{
				// Inclusion lists need only the candidate mass, one per line, read back after the
				// pool finishes.
				resultPw.println(this.candidate.getRealMass() + "");
				return 0.;
			}
		}
	}

	/**
	 * Builds and chooses link positions like DataAnalysis, but for a decoy candidate and without
	 * pairwise site scoring or Result lines. It adds the best score to the decoy container with
	 * the candidate's decoy value, plus an optional core result line.
	 */
	private class DecoyAnalysis implements Callable<Double>
	{
		private final Candidate candidate;
		private final Spectrum spectrum;

		/**
		 * Starts at 0, so a decoy with no link positions is recorded with a score of 0.
		 */
		private double maxscore = 0;

		private final SwingWorker<Void, Void> task;
		private final long start;
		private final int mode;

		private DecoyAnalysis(Candidate candidate, Spectrum spectrum, SwingWorker<Void, Void> task,
				long start, int mode)
		{
			this.candidate = candidate;
			this.spectrum = spectrum;

			this.task = task;
			this.start = start;

			this.mode = mode;
		}

		public Double call()
		{

			//All possible positions
			ArrayList<LinkPositions> linkPositions = new ArrayList<>();

			Peptide peptide1 = this.candidate.getPeptide(true);
			Peptide peptide2 = this.candidate.getPeptide(false);

			String pep1 = peptide1.getSequence();
			String pep2 = peptide2.getSequence();
			CrossLinker linker = this.candidate.getLinker();
		
			String xspec1 = linker.getSpecificity1();
			String xspec2 = linker.getSpecificity2();

			Core core = new Core(this.candidate, this.spectrum);
			core.setIonType();
			
			switch (this.candidate.getCrossLinkType())
			{
			case Candidate.DEADEND:
			{
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++)
				{
					if ((xspec1.contains(pep1.charAt(linkpos1) + "") && !peptide1.isExcluded(linkpos1)))
					{
						linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
					}
					if ((xspec2.contains(pep1.charAt(linkpos1) + "") && !peptide1.isExcluded(linkpos1)))
					{
						linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
					}
				}
				
				for (int i = linkPositions.size() - 1; i >= 0; i--)
				{
					LinkPositions linkPosComp = linkPositions.get(i);
					for (int j = 0; j < i; j++)
					{
						LinkPositions linkPos = linkPositions.get(j);
						if (linkPosComp.getIntPos1() == linkPos.getIntPos1())
						{
							linkPositions.remove(i);

						}
					}
				}
				break;
			}

			case Candidate.INTRAPEPTIDE:
			{
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++)
				{
					for (int linkpos2 = 0; linkpos2 < pep1.length(); linkpos2++)
					{
						if ((xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep1.charAt(linkpos2) + ""))
								&& linkpos1 != linkpos2 && !peptide1.isExcluded(linkpos1) && !peptide1.isExcluded(linkpos2))
						{
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, 
									pep1.charAt(linkpos2) + "" + linkpos2, true));
						}
					}
				}
				
				for (int i = linkPositions.size() - 1; i >= 0; i--)
				{
					LinkPositions linkPosComp = linkPositions.get(i);
					for (int j = 0; j < i; j++)
					{

						LinkPositions linkPos = linkPositions.get(j);
						if (linkPosComp.getIntPos1() == linkPos.getIntPos2() && linkPosComp.getIntPos2() == linkPos.getIntPos1())
						{
							linkPositions.remove(i);

						}

					}
				}
				break;
			}

			case Candidate.INTERPEPTIDE:
			{
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++)
				{
					for (int linkpos2 = 0; linkpos2 < pep2.length(); linkpos2++)
					{
						if (!peptide1.isExcluded(linkpos1) && !peptide2.isExcluded(linkpos2))
						{
							if ((xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep2.charAt(linkpos2) + "")))
							{
								linkPositions.add(new LinkPositions(0, 
										pep1.charAt(linkpos1) + "" + linkpos1, pep2.charAt(linkpos2) + "" + linkpos2, true));
							}
							else if ((xspec2.contains(pep1.charAt(linkpos1) + "") && xspec1.contains(pep2.charAt(linkpos2) + "")))
							{
								linkPositions.add(new LinkPositions(0, 
										pep1.charAt(linkpos1) + "" + linkpos1, pep2.charAt(linkpos2) + "" + linkpos2, false));
							}

						}
					}
				}
				break;
			}

			}

			// Scoring every linkPos and saving the results
			int i;

			LinkPositions linkPos;
			double score;
			CoreResult cRes;

			CoreResult bestCoreResult = null;
			int bestChance = 0;
			for (i = 0; i < linkPositions.size(); i++)
			{
				score = 1;
				linkPos = linkPositions.get(i);

				cRes = null;
				if (Settings.getScoreDepth() > 0)
				{
					cRes = core.compare(linkPos, Settings.getIncludeInternalFragments());
					try
					{
						score = cRes.getScore();
					}
					catch (NullPointerException e)
					{
						score = -1;
					}
				}

				if (linkPos.getChance() == bestChance) 
				{
					if (score > this.maxscore) 
					{
						this.maxscore = score;
						bestChance = linkPos.getChance();
						bestCoreResult = cRes;
					}
				}
				else if (linkPos.getChance() > bestChance) 
				{
					this.maxscore = score;
					bestChance = linkPos.getChance();
					bestCoreResult = cRes;
				}

				//Set Progress in Jobqueue or in StartFrame
				long now = System.currentTimeMillis();
				long elapsed = now - this.start; 

				if (mode == MODE_BATCH)
				{
					((JobQueue.Task) this.task).setText("", elapsed);
					((JobQueue.Task) this.task).setThreadProgress();
				}
				else if (mode == MODE_STANDARD)
				{
					((StartFrame.ProgressBar.Task) this.task).setText("", elapsed);
					((StartFrame.ProgressBar.Task) this.task).setThreadProgress();
				}
			}

			// Recorded under the candidate's cross-link type, so the per-type decoy analyses
			// compare decoys with targets of the same type.
			decoyContainer.addDecoy(this.maxscore, peptide1.getPepScore(), peptide2.getPepScore(), spectrum.getUUID(),
					this.candidate.getCrossLinkType(), this.candidate.getDecoy());
			
			if (Settings.getIncludeCoreResults() && bestCoreResult != null)
			{
				coreResultPw.println(bestCoreResult.getPrintText(coreResultPw, this.spectrum, this.candidate));
			}			

			return 0.;
		}
	}

	/**
	 * Sets resultFile to dir plus ".zhrm", creating missing folders and an empty file. If the file
	 * exists and overwrite is off, the user chooses: Yes keeps the name, No opens a save dialog,
	 * Cancel aborts. Closing the dialog acts like Yes. It returns the path, or null when cancelled
	 * or when creation fails.
	 */
	private String initiateResultFile()
	{
		boolean cancel = false;
		this.resultFile = this.getDir() + ".zhrm";
		File f = new File(this.resultFile);
		File folder = f.getParentFile();
		if (!folder.exists()) {
			try
			{
				folder.mkdirs();
			}
			catch (Exception e)
			{
				MessageWindow.showErrorDialog("Error creating folder", e);
			}
		}

		if (f.exists() && !Settings.getOverwrite())
		{
			int choice = JOptionPane.showConfirmDialog(null, "Overwrite existing file?", 
					"Result file (" + this.resultFile + ") already exists!", JOptionPane.YES_NO_CANCEL_OPTION);

			if (choice == JOptionPane.CANCEL_OPTION)
			{
				cancel = true;
			}

			if (choice == JOptionPane.NO_OPTION)
			{

				UniversalFilter resultFilter = new UniversalFilter("Result-files", "zhrm");

				// An empty RESDIR setting falls back to the mass file folder held in path.
				String directory = Settings.getProperty("RESDIR");
				if (directory.equals(""))
				{
					directory = path;
				}
				JFileChooser fc = new JFileChooser(directory);
				fc.setFileFilter(resultFilter);
				int returnVal = fc.showSaveDialog(null);

				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					this.resultFile = fc.getSelectedFile().getAbsolutePath();
					String fName = FileHandler.getExtension(this.resultFile);
					// ".zhrm" is appended when the chosen name has another extension or none.
					if (!(fName.equalsIgnoreCase("zhrm")))
					{
						this.resultFile = this.resultFile + ".zhrm";
					}
					f = new File(this.resultFile);
				}
				else
				{
					// Cancelling the save dialog aborts as well.
					cancel = true;
				}

				if (!f.exists())
				{
					try
					{
						f.createNewFile();
					}
					catch (IOException e)
					{
						MessageWindow.showMessageDialog("Error initiating Result File. " + e,
								"Error", JOptionPane.ERROR_MESSAGE);
					}
				}
				this.resultFile = f.getPath();
				// Updated before the constructor derives the temp folder from dir, so the temp
				// directory follows the newly chosen location.
				this.dir = FileHandler.getFileNoExtension(this.resultFile);
			}

		}
		else
		{
			try
			{
				// createNewFile returns false without error for an existing file, so with
				// overwrite on, the existing file is kept and later written over. A failure
				// cancels the run, and the error is shown only when overwrite is off.
				f.createNewFile();

			}
			catch (IOException e)
			{
				if (!Settings.getOverwrite()) MessageWindow.showErrorDialog("Error initiating result file", e);
				cancel = true;
			}
		}

		if (cancel) return null;
		
		return this.resultFile;
	}

	public String getDir()
	{
		return this.dir;
	}

	public Path getTempFolder()
	{
		return this.tempFolder;
	}
	
	/**
	 * Changes only dir. The result file and temp folder, already set by the constructor, stay as
	 * they are.
	 */
	public void setDir(String dir)
	{
		this.dir = dir;
	}

}
