package Main;

import GUI.StartFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Check the version from server to determine, whether a newer version is available
 */
public class Update {

	private static String downloadSite;
	private static String serverVersion;

	public static int check() throws IOException {
		// Returns:
		// 0 this version is up to date or a version number could not be read
		// 1 newer version available

		String version;
		StringBuilder result = new StringBuilder(  );

		// Throws IOException when the server cannot be reached. If the first line is missing,
		// version is null and the split throws.
		URL url = new URL ( "http://www.software-updates.example/MeroX.version" );

		URLConnection con = url.openConnection();
		InputStream is =con.getInputStream();

		InputStreamReader isr = new InputStreamReader ( is );
		BufferedReader br = new BufferedReader( isr );
		String line = null;

		version = br.readLine();
		downloadSite = br.readLine();
		serverVersion = version;

		while (( line = br.readLine() ) != null){
			result.append( line ).append( ";" );
		}
		br.close();

		String[] serverVersion = version.split( "\\." );
		String[] thisVersion = StartFrame.getVersion().split( "\\." );
		try {
			long thisNumber = versionNumber( thisVersion );
			long serverNumber = versionNumber( serverVersion );

			if ( thisNumber >= serverNumber ) {
				return 0;
			}

		}catch ( NumberFormatException e ) {
			return 0;
		}

		return 1; // new version is available

	}

	/**
	 * Each part has three digits of its own, so 1.10.0 is above 1.9.0. The fourth part is
	 * optional; if it is missing or not numeric, it adds nothing.
	 */
	private static long versionNumber( String[] parts ) {
		long number = Integer.parseInt( parts[0] )*1000000000L
				+ Integer.parseInt( parts[1] )*1000000L
				+ Integer.parseInt( parts[2] )*1000L;

		try {
			number += Integer.parseInt( parts[3] );
		}catch ( Exception ignored) {
		}
		return number;
	}

	/**
	 * Compares the parts one by one, only as far as the shorter version goes, so "1.2" against
	 * "1.2.5" gives false.
	 */
	public static boolean isNewer(String version1, String version2) {
		// true, if version1 is newer than version2 or a version could not be read

		String[] serverVersion = version2.split( "\\." );
		String[] thisVersion = version1.split( "\\." );
		try {
			for ( int i = 0; i < thisVersion.length && i < serverVersion.length; i++ ) {
				if (Integer.parseInt( thisVersion[i] ) > Integer.parseInt( serverVersion[i] )) {
					return true;
				}
				if (Integer.parseInt( thisVersion[i] ) < Integer.parseInt( serverVersion[i] )) {
					return false;
				}
			}

		}catch ( Exception ignored) {
			return true;
		}

		return false;

	}

	public static String getDownloadSite() {
		return downloadSite;
	}

	/** The version the server offered at the last check. */
	public static String getServerVersion() {
		return serverVersion;
	}
}
