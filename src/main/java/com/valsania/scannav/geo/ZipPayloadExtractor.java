/*
 * Copies a payload embedded in a file to a new file, using a 92-byte trailer at the end of the
 * input. Bytes 88 to 91 must match a fixed signature, and bytes 80 and 84 hold the payload's start
 * offset and length as little-endian ints. Returns false when the signature is absent or on an I/O
 * error, which is also shown to the user.
 */
package com.valsania.scannav.geo;

import com.valsania.scannav.ScanNavActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class ZipPayloadExtractor {
	private final byte signature[] = { (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA };
	private RandomAccessFile file = null;
    
	private boolean hasSignature(byte[] buffer) {
		for (int i = 0; i < signature.length; i++) {
			if (buffer[88 + i] != signature[i])
				return false;
		}
		return true;
	}

	private int readLittleEndianInt(byte[] buffer, int initPos) {
		int size = 0;
		size += buffer[initPos] & 0xFF;
		size += (buffer[initPos + 1] & 0xFF) << 8;
		size += (buffer[initPos + 2] & 0xFF) << 16;
		// Example: bytes 0x10 0x00 0x00 0x00 give 16.
		size += buffer[initPos + 3] << 24;
		return size;
	}
	
	public boolean extractPayload(String inputFilename, String outputFilename) {
		
		  try (RandomAccessFile file = new RandomAccessFile(inputFilename, "r")) {
			  byte[] buffer = new byte[92];
			  
			  file.seek(file.length() - 92);
			  file.read(buffer, 0, 92);
			  if (!hasSignature(buffer)) {
				  return false;
			  }
				  
			  // Okay, we're in! Now seek file position to the data offset inside file
			  int initPos = readLittleEndianInt(buffer, 80);
			  // The channel from getChannel shares this file position, so transferFrom reads
			  // starting at the payload offset.
			  file.seek(initPos);
			  int dataSize = readLittleEndianInt(buffer, 84);			  
			  // Now copy 'dataSize' bytes to the new file
			  
			  FileChannel fcin =  file.getChannel();
			  
	          // Both files are closed when the try blocks end, also on an error.
	          try (FileChannel fcout = new FileOutputStream(outputFilename).getChannel()) {
	              // Writes at most dataSize bytes, starting at output position 0.
	              fcout.transferFrom(fcin, 0, dataSize);
	          }
	          return true;
			  
		  } catch (FileNotFoundException e) {
			  e.printStackTrace();
			  ScanNavActivity.showTitledMessage(e.getLocalizedMessage(), "Error extrating Zip file");

		  } catch (IOException e) {
			  e.printStackTrace();
			  ScanNavActivity.showTitledMessage(e.getLocalizedMessage(), "Error extrating Zip file");
		  }
		  return false;
	  }
	
}
