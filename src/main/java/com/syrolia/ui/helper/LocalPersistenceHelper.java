/*
 * Saves and loads one serialized object per named file in the app's private internal storage,
 * using CloudApp's context.
 */
package com.syrolia.ui.helper;

import android.content.Context;

import com.syrolia.ui.base.CloudApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LocalPersistenceHelper {
	public static void writeObjectToFile(Object object, String objectName) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name.
			fos = CloudApp.getContext().openFileOutput(objectName,
					Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			fos.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (oos != null) {
				try {
					// Closing the object stream also closes the file stream beneath it.
					oos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Object readObjectFromFile(String objectName) {
		ObjectInputStream ois = null;
		Object object = null;
		// A missing file is ignored silently and yields null; other read or class errors are
		// printed and also yield null.
		try {
			FileInputStream fis = CloudApp.getContext()
					.getApplicationContext().openFileInput(objectName);
			ois = new ObjectInputStream(fis);
			object = ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
				}
			}
		}
		return object;
	}

}
