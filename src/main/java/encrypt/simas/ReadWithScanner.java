/*
 * Encodes text files line by line: each character is added to a character of a key and written as
 * two hex digits. mainFlow merges settings from config.properties, key=value command-line
 * arguments and the bundled key.properties, and loadParam turns them into fields. doProcess
 * handles either the single source file or every regular file in the source directory. Each file
 * is first moved to processedDir, then copied to outputDir, and the copy is overwritten with the
 * encoded lines. In daemon mode run repeats doProcess with a sleep in between.
 */
package encrypt.simas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Scanner;

public final class ReadWithScanner implements Runnable{

	//encryption
	private File source,outputDir,processedDir;
	/**
	 * Default of 300000 ms (5 minutes), used when daemonSleepDuration is not configured.
	 */
	private long sleepDuration = 300000;//in ms
	/**
	 * isBulk is set by loadParam from whether source is a directory and picks the branch in
	 * doProcess.
	 */
	private boolean isDaemon = false,isBulk = false ;
	private String encryptKey = null;

	private Properties propArgs,propFile,prop,keyProp;

	public static void main(String[] aArgs) throws Exception {
		ReadWithScanner rws = new ReadWithScanner();
		rws.mainFlow( aArgs);
	}

	private void testFlow() throws Exception{
		source = new File("D:\\TesSimasEncrypt\\input");
		outputDir = new File("D:\\TesSimasEncrypt\\output");
		processedDir = new File("D:\\TesSimasEncrypt\\processedDir");
		doProcess();
	}

	private void mainFlow(String[] aArgs) {
		propFile = getPropertyFile("config.properties");//load from file
		try {//load from embedded file system
			keyProp = new Properties( );
			keyProp.load(getClass().getResourceAsStream("key.properties"));
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		propArgs = getPropArgs(aArgs); //load from arguments/parameter

		// Later entries override earlier ones, so keys in key.properties win over arguments, and
		// arguments win over config.properties.
		prop = mergeProp(new Properties[]{propFile,propArgs,keyProp});

		// loadParam and processing work on the fields of this new instance, not on the instance
		// created in main.
		ReadWithScanner parser = new ReadWithScanner();
		try{
			parser.loadParam(prop);
		}catch(Exception e){
			System.out.println("Error: " + e.getMessage());
			e.printStackTrace();
			return;
		}

		try{
			// mainFlow returns right after starting the thread, which then keeps running the loop
			// in run.
			if(parser.isDaemon){
				//if isDaemon is true, start thread and run every sleepDuration
				Thread daemon = new Thread(parser);	
				daemon.start();
			}else{
				//run only one time then quit
				parser.doProcess();
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void loadParam(Properties prop) throws Exception{
		System.out.println("Loading Configurations...");

		// A missing source key or path raises an exception here, which mainFlow reports before
		// stopping.
		source = new File (prop.getProperty("source"));
		System.out.println("source:" + source);
		if (!source.exists()) {
			throw new Exception("source dir '" + source.getAbsolutePath() + "' not exist\n");
		} 
		isBulk = source.isDirectory();

		outputDir = new File (prop.getProperty("outputDir"));
		if(outputDir.exists() && !outputDir.isDirectory()){
			throw new Exception("outputDir must be directory\n");
		}
		else if(!outputDir.exists()){
			System.out.println("outputDir '" + outputDir.getAbsolutePath() + "' is not exist, create instead\n");
			// mkdir creates only the last path element, so parent directories must already exist.
			outputDir.mkdir();
		}

		processedDir = new File (prop.getProperty("processedDir"));
		if(processedDir.exists() && !processedDir.isDirectory()){
			throw new Exception("processedDir must be directory\n");
		}
		else if(!processedDir.exists()){
			System.out.println("processedDir '" + processedDir.getAbsolutePath() + "' is not exist, create instead\n");
			processedDir.mkdir();
		}

		// Boolean parsing gives true only for "true" in any case; a missing or other value gives
		// false.
		isDaemon = new Boolean(prop.getProperty("daemon"));
		// For example "60000" gives a one-minute sleep; a value that is not a number throws, and
		// mainFlow reports it.
		sleepDuration = new Long(prop.getProperty("daemonSleepDuration", String.valueOf(sleepDuration)));

		//print all config used
		System.out.println("Configuration Used:");
		for(Object key:prop.keySet()){
			System.out.println(key.toString() + "=" + prop.get(key.toString()));
		}

		// encryptKey must be non-empty, because encryptCore takes positions modulo its length.
		encryptKey = ApplicationFactory.decryptData(prop.getProperty("encryptedKey"));
		System.out.println("encryptedKey=" + prop.getProperty("encryptedKey"));
		System.out.println("");

	}


	private void processFilesInInputDir(File source){
		File[] filesInDir = source.listFiles();
		System.out.println("Found " + filesInDir.length + " item(s) in "+source.getAbsolutePath());

		int fileCounter=0;
		try {

			// Subdirectories are skipped, and one failing file stops the loop for all remaining
			// files, because the try wraps the whole loop.
			for (File file : filesInDir) {
				if ( file.isFile() ){  
					processLineByLine(file);
					fileCounter++;
				}
			} 

		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Complete generating "+ fileCounter+ " file(s) in "+outputDir.getAbsolutePath());
	}

	private final void processLineByLine(File sourceFile) throws Exception {
		String resultFilePath = outputDir +File.separator+ sourceFile.getName();
		String processedFilePath =processedDir +File.separator+ sourceFile.getName();
		
		//move source file to interim backup before encrypt to output dir
		System.out.println("resultFilePath:"+resultFilePath);
		System.out.println("processedFilePath:"+processedFilePath);
		boolean isSuccess=false;
		try{
			File processedFile = new File(processedFilePath);
			// A leftover file of the same name is deleted so renameTo can put the source in its
			// place.
			if(processedFile.exists() && sourceFile.exists()){
				System.out.println("there is already file named "+processedFile.getName()+" in processed dir, do delete...");
				processedFile.delete();
			}
			// renameTo reports failure through its return value rather than an exception, hence
			// the isSuccess check.
			isSuccess=sourceFile.renameTo(processedFile);

		}catch(Exception e){
			System.out.println("Fail moving source file to processed dir before encrypt");
			e.printStackTrace();
		}
		if(!isSuccess){
			throw new Exception("Fail moving " + sourceFile.getAbsolutePath() + " to processed dir before encrypt");
		}


		//copy source to output, encrypt output, return path loc of encrypted output
		try{
			// The copy is made from the processed location because the source has already been
			// moved away.
			copyfile(processedFilePath,resultFilePath);
			sourceFile = new File(resultFilePath);
		}catch(IOException e){
			System.out.println("Fail copying source file to output dir before encrypt");
			e.printStackTrace();
			throw e;
		}

		Scanner scanner = new Scanner(new FileReader(sourceFile));
		StringBuffer sb = new StringBuffer();
		try {
			while (scanner.hasNextLine()){
				sb.append(encryptCore(scanner.nextLine()));
			}
		}finally{
			scanner.close();
			// Because this runs in finally, the copy is overwritten even if reading fails partway,
			// leaving only the lines encoded so far.
			logToFile(sb.toString(), resultFilePath);
		}
	}

	private String encryptCore(String str){
		String tempEncrypt = "";
		char[] stringArray = str.toCharArray();
		char[] stringPwd = encryptKey.toCharArray();
		for(int index=0;index<stringArray.length;index++){
			int c = stringArray[index];
			// Key positions start at 1. With key "abc", character 0 uses 'b', character 1 uses
			// 'c', and character 2 uses 'a'.
			int keyIndex = (index+1)%encryptKey.length();
			char keyChar = stringPwd[keyIndex];
			c = c + keyChar;
			// For example 'A' (65) plus 'b' (98) is 163, giving "a3". A sum of 300 wraps to 44,
			// giving "2c".
			String hex = String.format("%02x", (c + 256) % 256);
			tempEncrypt += hex;
		}
		// Every line ends with '\n', whatever line ending the input used.
		return tempEncrypt+'\n';
	}

	private void logToFile(Object aObject,String fileName) throws IOException {
		try{
			File wFile = new File(fileName);
			// FileWriter truncates the file and writes with the platform default charset.
			try(FileWriter fw = new FileWriter(wFile)){
				fw.write(aObject.toString());		
			}
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
			throw e;
		}
	}

	@Override
	public void run() {
		// Exceptions, including an interrupt, are printed and the loop starts the next pass.
		while(true){
			try {
				System.out.println("-- Thread wake up ---");
				doProcess();

				// For example 90000 ms prints "1 minutes 30 seconds".
				System.out.println("-- Thread sleep for " + sleepDuration/60000 +" minutes "+( (sleepDuration%60000) /1000 )+" seconds ---\n");
				Thread.sleep(sleepDuration);

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void doProcess() throws Exception{
		if(isBulk){
			processFilesInInputDir(source);
		}else{
			processLineByLine(source);
		}

	}

	private static Properties mergeProp(Properties[] props){
		Properties mergedProp = new Properties();
		for(Properties prop:props){
			for(Object object: prop.keySet()){
				mergedProp.put(object.toString(), prop.getProperty(object.toString()));
			}
		}

		return mergedProp;
	}

	private static Properties getPropArgs(String[] args){
		Properties propArg = new Properties();
		String[] keyValue = null;
		for(String param:args){
			// The '=' must be at index 2 or later, so "ab=c" is kept but "a=b" is skipped. The
			// split limit of 2 keeps any further '=' in the value.
			if(param.indexOf("=")>1){
				keyValue = param.split("=", 2);
				propArg.put(keyValue[0],keyValue[1]);
			}
		}
		return propArg;
	}

	private static Properties  getPropertyFile(String path){

		Properties prop = new Properties();
		try {

			File fprop = new File(path);
			// A missing file gives empty Properties, resolved against the working directory.
			if(fprop.exists()){
				prop = new Properties();
				try(FileInputStream in = new FileInputStream(fprop)){
					prop.load(in);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}

		return prop;
	}

	private static void moveFile(File from,File to){
		// The target is deleted first so the rename can take its place.
		to.delete();
		from.renameTo(to);
	}

	private static void copyfile(String srFile, String dtFile)throws IOException{

		InputStream in = null;
		OutputStream out = null;
		try {

			File f1 = new File(srFile);
			File f2 = new File(dtFile);

			in = new FileInputStream(f1);

			//For Overwrite the file.
			out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the 1024-byte block copy.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			// The finally block closes the streams when an exception interrupts the copy before
			// the closes in the try block.
			if(in != null){
				in.close();
			}

			if(out != null){
				out.close();
			}
		}

	}

}
