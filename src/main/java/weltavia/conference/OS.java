/*
 * Classifies the running platform from the JVM's os.name, os.arch and java.vendor system
 * properties, and derives from that a file-name suffix, a one-letter code and a shell path. The
 * lowercase substring tests are the building blocks. The suffix and code methods check them in a
 * fixed order and return on the first match. getParentPid relies on getShellPath and runs that
 * shell to read its parent process id.
 */
package weltavia.conference;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** utility methods to be used for querying and adapting to different platforms */
public class OS{private OS(){}
/**
 * Windows gets an empty suffix, while a platform matching none of the listed pairs, such as Linux
 * on ppc, gets null.
 */
public static String getPlatformSuffix(){
	if(isWindows())return"";
	if(isSolarisX86())return".Solaris.x86";
	if(isSolarisSparc())return".Solaris.sparc";
	if(isLinuxX86())return".Linux.x86";
	if(isFreeBSDX86())return".FreeBSD.x86";
	if(isMacPpc())return".Mac.ppc";
	if(isMacX86())return".Mac.x86";
	return null;}
public static String getParentPid()
{
	// Set up variables
	BufferedReader brProc =null;
	String sPid =null;
	// Get the parent pid depending on OS type
	String sShellPath = OS.getShellPath();
	if(sShellPath== null)
		return null;
	// The shell expands $PPID to the id of the process that started it, this JVM; the result is
	// null when no shell is known, the command fails or it prints nothing.
	String[]sa={sShellPath,"-c","echo $PPID"};
	try{
		// Run a command to print the ppid
    	Process pPid = Runtime.getRuntime().exec(sa);
		// Get the reader for stdout
    	brProc= new BufferedReader(new InputStreamReader(pPid.getInputStream()));
		// Read the answer (the pid)
    	sPid = brProc.readLine();
		// Closes the process's other pipes as well.
		pPid.destroy();
		}
	catch(Exception ex)
	{
		// Ignore all errors
	}
	finally
	{
		// Close the stream
		try {  brProc.close(); } catch(Exception exIgnore){};
	}
	// Return the pid
	return sPid;
}
/**
 * Only Solaris and Linux are given a shell here, so FreeBSD, Mac and Windows yield null.
 */
public static String getShellPath(){
	if(isSolaris())return"/bin/ksh";
	if(isLinux())return"/bin/bash";
	return null;
}
public static boolean isUnix(){return isSolaris()||isLinux()||isFreeBSD()||isMac();}
public static boolean isFreeBSD(){return getOsNameLowerCase().indexOf("freebsd")>=0;}
public static boolean isFreeBSDX86(){return isFreeBSD()&&isX86();}
/**
 * Matches any architecture name containing "86", such as x86, i386 or x86_64.
 */
public static boolean isX86(){return getArchLowerCase().indexOf("86")>=0;}
public static boolean isLinux(){return getOsNameLowerCase().indexOf("linux")>=0;}
public static boolean isLinuxX86(){return isLinux()&&isX86();}
public static boolean isMac(){return getOsNameLowerCase().indexOf("mac os x")>=0;}
public static boolean isMacPpc(){return isMac()&&isPpc();}
public static boolean isMacX86(){return isMac()&&isX86();}
public static boolean isMicrosoftJvm(){return getJavaVendor().toLowerCase().indexOf("microsoft")>=0;}
public static boolean isPpc(){return getArchLowerCase().indexOf("ppc")>=0;}
public static boolean isSolaris(){
	String s=getOsNameLowerCase();
	return s.indexOf("solaris")>=0||s.indexOf("sunos")>=0;}
public static boolean isSolarisX86(){return isSolaris()&&isX86();}
public static boolean isSolarisSparc(){return isSolaris()&&isSparc();}
public static boolean isSparc(){return getArchLowerCase().indexOf("sparc")>=0;}
public static boolean isWindows(){return getOsNameLowerCase().indexOf("windows")>=0;}

public static String getJavaVendor(){return getSystemProperty("java.vendor");}
public static String getJavaVersion(){return getSystemProperty("java.version");}
public static String getArch(){return getSystemProperty("os.arch");}
private static String getArchLowerCase(){return getArch().toLowerCase();}
public static String getOsName(){return getSystemProperty("os.name");}
private static String getOsNameLowerCase(){return getOsName().toLowerCase();}
public static String getOsVersion(){return getSystemProperty("os.version");}
public static String getOsCode(){
	if(isWindows())return"W";
	if(isSolaris())return"S";
	if(isLinux())return"L";
	if(isFreeBSD())return"F";
	if(isMac())return"M";
	return"Z";}
/**
 * Missing properties read as "Unknown", so the lowercase tests never see null and simply fail to
 * match.
 */
private static String getSystemProperty(String s){return System.getProperty(s,"Unknown");}
}
