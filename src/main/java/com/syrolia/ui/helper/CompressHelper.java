/*
 * Turns a Serializable object into gzip-compressed bytes through Java serialization and back; both
 * methods print any exception and return null instead of throwing.
 */
package com.syrolia.ui.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressHelper {
	@SuppressWarnings("resource")
	public static byte[] zipSerializable(Serializable o) {
		byte[] compressBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzipout = new GZIPOutputStream(baos);
			ObjectOutputStream objOut = new ObjectOutputStream(gzipout);
			objOut.writeObject(o);
			objOut.flush();
			// Closing the object and gzip streams before toByteArray writes the gzip trailer;
			// reading the buffer earlier would give incomplete data.
			objOut.close();
			gzipout.close();
			compressBytes = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return compressBytes;
	}

	public static <T> T unZipSerializable(byte[] bytes) {
		T t = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			GZIPInputStream gzipInput = new GZIPInputStream(bais);
			ObjectInputStream objIn = new ObjectInputStream(gzipInput);
			// The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException at
			// the caller's assignment.
			t = (T) objIn.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

}
