/*
 * Writes one Serializable object to a file with Java serialization and reads one back, reporting
 * progress and failures on standard output.
 */
package com.lorberia.base.fileutils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializerUtil 
{
	public static <OBJECT_TYPE extends Serializable> boolean saveToFile(OBJECT_TYPE object, String fileName)
	{
		try
		{
			System.out.println(object.getClass());

			// Both streams close even when writing fails. An existing file at fileName is
			// overwritten, and any failure is printed and returns false.
			try (FileOutputStream fos = new FileOutputStream(fileName); ObjectOutputStream oos = new ObjectOutputStream(fos))
			{
				oos.writeObject(object);
				oos.flush();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		System.out.println(object.getClass().getSimpleName() + " - Serialized to " + fileName);

		return true;
	}

	public static <OBJECT_TYPE extends Serializable> OBJECT_TYPE readFromFile(String fileName)
	{
		try (FileInputStream fis = new FileInputStream(fileName); ObjectInputStream ois = new ObjectInputStream(fis))
		{
			// The cast is unchecked, so a wrong target type only fails where the caller uses the
			// result.
			OBJECT_TYPE ans = (OBJECT_TYPE) ois.readObject();
			System.out.println(ans.getClass().getSimpleName() + " - Deserialized from " + fileName);
			return ans;
		}
		catch (Exception e)
		{
			// Any failure, such as a missing file or an unknown class, gives null instead of an
			// exception.
			System.out.println("Exception during deserialization: " + e);
			return null;
		}
	}
}
