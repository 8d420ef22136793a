/*
 * Downloads a file from a URL into rootDir as temp.zip and then unpacks it in one of two ways.
 * downLoad treats it as a zip archive; any entry named Container.dat is expanded further as a
 * custom container of length-prefixed files. downloadGzipFileFromServer gunzips it into a file
 * named "data". Progress is forwarded to an optional listener through the IDownloaderListener
 * callbacks this class implements. Every step reports failure by returning false rather than
 * throwing.
 */
package com.calterix.android.locator.bundle;

import com.calterix.android.locator.base.Deserializer;
import com.calterix.android.locator.interfaces.IDownloaderListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class Bundle_Downloader implements IDownloaderListener{

	private String urlName;
	private File rootDir;
	/**
	 * Shared name for the downloaded file, used by both the download and the two extract paths.
	 */
	private static final String zipFileName="temp.zip";
	private IDownloaderListener listener;
	
	public Bundle_Downloader(File rootDir, String urlName){
		this.rootDir = rootDir;
		this.urlName = urlName;
	}
	

	public IDownloaderListener getDownloadListener(){
		return listener;
	}
	
	public void setDownloadListener(IDownloaderListener listener){
		this.listener = listener;
	}
	
	/**
	 * Reads one container record: an int header version, a path string, an int length, then that
	 * many bytes. Directories are created under dir while the file is written under rootDir;
	 * extractContainerFiles passes rootDir for both.
	 */
	private boolean extractContainerFile(File dir,Deserializer theReader ){
		
		try{
			
			theReader.readInt(); //header version
			String fileName=theReader.readString();
			// An empty path ends extraction of the whole container with failure.
			if(fileName.length()<1)return false;
			String[] path=fileName.split("/");
			List<String> pathList=new ArrayList<String>();
			for(int i=0;i<path.length-1;i++){
				pathList.add(path[i]);
			}
			// The length is read before the path check, so a rejected record leaves its data bytes
			// unread.
			int datLen=theReader.readInt();
				// The check below appends File.separator, so a sibling path such as rootDir plus
				// extra characters does not pass as inside rootDir.
				File fNew=new File(rootDir, fileName);
				// refuse files that would end up outside the root directory
				if(!fNew.getCanonicalPath().startsWith(rootDir.getCanonicalPath()+File.separator)){
					return false;
				}
				// Builds the parent directory from every path segment except the last, which is
				// the file name.
				File parent=dir;
				for(String folder:pathList){
					parent=new File(parent,folder);
				}
				parent.mkdirs();
				FileOutputStream fout=new FileOutputStream(fNew);		
				byte[] buffer=new byte[1024];
				// Copies in 1024-byte chunks; e.g. datLen 2500 reads 1024, 1024, then a final
				// 452-byte buffer.
				while(datLen>0){
					if(datLen>1024){
						theReader.readBytes(buffer);			
						fout.write(buffer);
						datLen-=1024;
					}else{
						buffer=new byte[datLen];
						theReader.readBytes(buffer);
						fout.write(buffer);
						datLen=0;
					}
				}
				fout.flush();
				fout.close();
				
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Container layout: an int version, an int record count, then count records; the container
	 * file is deleted only after all records succeed.
	 */
	private boolean extractContainerFiles(String fileName)
	{
		try{
			File file=new File(rootDir,fileName);
			FileInputStream fin=new FileInputStream(file);
			DataInputStream din=new DataInputStream(fin);
			Deserializer theReader=new Deserializer(din);
			theReader.readInt(); //version
			int count=theReader.readInt();
			for(int i=0;i<count;i++){
				// Reports the record index before extracting it, so the last report for count 3 is
				// (2, 3).
				onExtractedChanged(i, count);
				if(!extractContainerFile(rootDir, theReader)){
					theReader.close();
					return false;
				}
			}
			fin.close();
			din.close();
			theReader.close();
			file.delete();
			
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Reports (0, 0) first, so a listener sees extraction start before any counts are known.
	 */
	private boolean extractZipFile(){
		onExtractedChanged(0, 0);

		ZipInputStream zis=null;
		byte[] buffer=new byte[512];
		try{
			File fileZip=new File(rootDir,zipFileName);
			FileInputStream fin=new FileInputStream(fileZip);
			zis=new ZipInputStream(fin);
			ZipEntry zipEntry=null;

			while((zipEntry=zis.getNextEntry())!=null){
				try{
					String name=zipEntry.getName();
					if(!zipEntry.isDirectory()){				
						
						// Spaces in entry names become underscores before the path is built and
						// before the Container.dat test.
						name=name.replace(' ', '_');
						
						
						File f=new File(rootDir,name);
						// skip entries that would be written outside the root directory
						if(!f.getCanonicalPath().startsWith(rootDir.getCanonicalPath()+File.separator)){
							continue;
						}
						f.getParentFile().mkdirs();
						f.createNewFile();
						FileOutputStream os=new FileOutputStream(f);

						int bytesRead=0;
						while((bytesRead=zis.read(buffer))>0){
							os.write(buffer, 0, bytesRead);
						}
						os.flush();
						os.close();
					}
					// Matches only a top-level entry named exactly Container.dat; its records are
					// written under rootDir, and any failure aborts the whole zip.
					if(name.equals("Container.dat")){
						if(!extractContainerFiles(name))throw new IOException("Container.dat not extracted");
					}
				}catch(IOException ee){
					zis.close();
					return false;
				}
			}
			
			fileZip.delete();
			zis.close();
		}catch(FileNotFoundException e){
			e.getMessage();
			return false;
		}catch(IOException e){
			e.getMessage();
			return false;
		}

		return true;
	}
	
	
	/**
	 * Replaces any existing temp.zip with the full response body.
	 */
	private boolean loadFileFromServer() {

		try{
			URL myUrl=new URL(urlName);
			InputStream streamIn=myUrl.openStream();
			File file=new File(rootDir, zipFileName);									//zusammengesetzte Datei wird temp.zip genannt
			if(file.exists())file.delete();
			file.createNewFile();
			FileOutputStream streamOut=new FileOutputStream(file);
			
			
			byte[] bData=new byte[512];
			int bytesRead=0;
			int readSize=0;
			boolean doRead=true;
			
			while(doRead){
				// Reports the running total before each read, so the first report is 0.
				onDownloadedBytesChanged(bytesRead);
				for(int i=0;i<512;i++){
					bData[i]=0;
				}
				readSize=0;
				try{
					readSize=streamIn.read(bData);
				}catch(Exception ee){
					throw ee;
				}
				// read returns -1 at end of stream, which stops the loop.
				doRead=readSize>=0;
				bytesRead+=readSize;
				// A short read writes only readSize bytes; a full read writes the whole 512-byte
				// buffer.
				if(readSize>0){
					if(readSize<512){
						streamOut.write(bData, 0, readSize);
					}else{
						streamOut.write(bData);
					}
				}
				
			}
			
			streamIn.close();
			streamOut.flush();
			streamOut.close();
			return true;
		}catch(Exception e){
			e.getMessage();
			return false;
		}

	}
	
	/**
	 * Writes the decompressed bytes to rootDir/data, replacing any earlier file.
	 */
	private boolean extractFromGzipFile(){
		File fileZip=new File(rootDir,zipFileName);
		try {
			FileInputStream fin = new FileInputStream(fileZip);
			DataInputStream dis=new DataInputStream(fin);
			File fileOut=new File(rootDir,"data");
			FileOutputStream fout=new FileOutputStream(fileOut);
			GZIPInputStream zis=new GZIPInputStream(new BufferedInputStream(dis));
			byte[] buffer=new byte[1000];
			int bytesRead=0;
			
			while((bytesRead=zis.read(buffer))>0){
				fout.write(buffer,0,bytesRead);
			}
			fout.flush();
			fout.close();
			zis.close();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
	
	/**
	 * The zip is extracted only if the download succeeded; both steps must succeed for true.
	 */
	public boolean downLoad(){

		if(loadFileFromServer()){
			return extractZipFile();
		}else{
			return false;
		}
		
	}
	
	
	public boolean downloadGzipFileFromServer(){

		if(loadFileFromServer()){
			return extractFromGzipFile();
		}else{
			return false;
		}
		
	}


	/**
	 * Forwarded only when a listener is set; otherwise progress is dropped.
	 */
	@Override
	public void onDownloadedBytesChanged(int totalBytesDownloaded) {
		if(listener != null){
			listener.onDownloadedBytesChanged(totalBytesDownloaded);
		}
	}

	@Override
	public void onExtractedChanged(int currentInd, int count) {
		if(listener != null){
			listener.onExtractedChanged(currentInd, count);
		}
	}
}
