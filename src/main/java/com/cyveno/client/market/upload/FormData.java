/*
 * Describes one multipart part for DataUploader. A text field carries a name and a value, and a
 * file field carries a name, a file name and an InputStream that DataUploader copies and then
 * closes. The static factories set the type to match the fields they fill.
 */
package com.cyveno.client.market.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FormData {
	public static final int ITEM_TYPE_TEXT = 1;
	public static final int ITEM_TYPE_FILE = 2;
	private int type = ITEM_TYPE_TEXT;
	private String fieldName;
	private String fieldValue;
	private String fileName;
	private InputStream fileInputSteam;

	public static FormData createTextField(String fieldName, String fieldValue) {
		FormData data = new FormData();
		data.type = ITEM_TYPE_TEXT;
		data.fieldName = fieldName;
		data.fieldValue = fieldValue;
		return data;
	}

	/**
	 * Opens the file at once, so the stream stays open until the part is uploaded. If the file
	 * does not exist or cannot be opened, the stream stays null.
	 */
	public static FormData createFileField(String fieldName, File fieldFile) {
		FormData data = new FormData();
		data.type = ITEM_TYPE_FILE;
		data.fieldName = fieldName;
		data.fileName = fieldFile.getName();
		if (fieldFile.exists()) {
			try {
				data.fileInputSteam = new FileInputStream(fieldFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Takes the given stream as is, and the upload reads it to the end and closes it, so the
	 * caller must not reuse it.
	 */
	public static FormData createFileField(String fieldName, String fileName,
			InputStream fileStream) {
		FormData data = new FormData();
		data.type = ITEM_TYPE_FILE;
		data.fieldName = fieldName;
		data.fileInputSteam = fileStream;
		data.fileName = fileName;
		return data;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public InputStream getFileInputSteam() {
		return fileInputSteam;
	}

	public String getFileName() {
		return fileName;
	}
}
