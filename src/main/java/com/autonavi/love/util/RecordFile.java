/*
 * Keeps an ordered list of Records in memory and stores it as one binary file under the app files
 * directory. insert stamps each record with an increasing id taken from nextId. save writes
 * nextId, the record count, then each record prefixed by its byte length, and load clears the list
 * and parses that same layout with ByteCodec. Nothing reaches disk until save is called, and calls
 * are not synchronised.
 */
package com.autonavi.love.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class RecordFile {

	private ArrayList<Record> records = new ArrayList<Record>();
	/**
	 * Persisted with the file, so ids keep increasing across save and load; removed ids are not
	 * reused.
	 */
	private int nextId;
	private File file;

	/**
	 * Only creates directories, with no file I/O until save or load. mkdir makes a single level,
	 * so subDir must be one name.
	 */
	public RecordFile(Context context, String subDir, String fileName) {
		File dir = context.getFilesDir();

		if (!dir.exists()) {
			dir.mkdir();
		}

		if (subDir != null) {
			dir = new File(dir, subDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
		}

		file = new File(dir, fileName);
	}

	/**
	 * index must be in 0..size; otherwise add throws before an id is assigned.
	 */
	public int insert(Record record, int index) {
		records.add(index, record);
		record.recordId = nextId;
		nextId++;
		return record.recordId;
	}

	public byte[] toBytes() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] bytes;

		stream.write(ByteCodec.intToBytes(nextId));

		stream.write(ByteCodec.intToBytes(records.size()));

		for (int i = 0; i < records.size(); ++i) {
			Record record = records.get(i);

			bytes = record.toBytes();
			// The length prefix tells load where each record ends, since records hold no field
			// count.
			stream.write(ByteCodec.intToBytes(bytes.length));

			stream.write(bytes);
		}

		bytes = stream.toByteArray();
		stream.close();
		return bytes;
	}

	public void save() throws Exception {
		byte[] data = toBytes();
		// Overwrites the entire file with the current list each time.
		FileOutputStream stream = new FileOutputStream(file);
		stream.write(data);
		stream.close();
	}

	public void load() {
		// A missing, empty or zero-count file leaves an empty list. If the file is missing, nextId
		// keeps its in-memory value; records parsed before an exception stay.
		clear();

		if (!file.exists()) {
			return;
		}

		FileInputStream fis = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try {
			fis = new FileInputStream(file);
			byte[] s = new byte[256];
			int nLength = 0;
			while ((nLength = fis.read(s)) > -1) {
				outputStream.write(s, 0, nLength);
			}

			byte[] data = outputStream.toByteArray();

			int bytes = data.length;

			if (bytes == 0) {
				return;
			}

			// Layout: next id, record count, then length-prefixed records
			nextId = ByteCodec.readInt(data, 0);
			int offset = 4;

			// The count is only checked for being at most zero; the loop below is bounded by byte
			// length instead.
			int nRecords = ByteCodec.readInt(data, offset);
			offset += 4;

			StringReadResult readResult = new StringReadResult();

			if (nRecords <= 0) {
				return;
			}

			while (offset < bytes) {
				int tmpOffset, recordOffset;
				int length, len;
				byte type;
				String strValue;

				length = ByteCodec.readInt(data, offset);
				offset += 4;

				// The record ends length bytes after its prefix, and that length includes the
				// 4-byte id.
				recordOffset = offset + length;
				Record record = new Record();

				record.recordId = ByteCodec.readInt(data, offset);
				offset += 4;

				while (offset < recordOffset) {
					// Each field is a type byte, a length-prefixed key, then the value. For
					// example, int field "a"=5 is 00 | 01 00 61 | 05 00 00 00, 8 bytes in total.
					type = data[offset];
					tmpOffset = offset + 1;

					ByteCodec.readString(data, tmpOffset, readResult);
					len = readResult.length;
					tmpOffset += (len + 2);
					strValue = readResult.text;

					// An unrecognised type byte advances only past the type and the key.
					switch (type) {
					case RecordValue.TYPE_INT:
						int nIntValue = ByteCodec.readInt(data, tmpOffset);
						record.putInt(strValue, nIntValue);
						tmpOffset += 4;
						break;

					case RecordValue.TYPE_DOUBLE:
						double dValue = ByteCodec.readDouble(data, tmpOffset);
						record.putDouble(strValue, dValue);
						tmpOffset += 8;
						break;

					case RecordValue.TYPE_STRING:
						ByteCodec.readString(data, tmpOffset, readResult);
						len = readResult.length;
						record.putString(strValue, readResult.text);
						tmpOffset += (len + 2);
						break;

					case RecordValue.TYPE_BYTES:
						int tempLength = ByteCodec.readInt(data, tmpOffset);
						tmpOffset += 4;
						record.putBytes(strValue, data, tmpOffset, tempLength);
						tmpOffset += tempLength;
						break;
					}
					offset = tmpOffset;
				}
				records.add(record);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
				outputStream.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * An out-of-range index is silently ignored.
	 */
	public void removeAt(int index) throws Exception {
		if (index > -1 && index < records.size()) {
			records.remove(index);
		}
	}

	public void clear() {
		records.clear();
	}

	public int size() {
		return records.size();
	}

	public Record get(int index) {
		return records.get(index);
	}
}
