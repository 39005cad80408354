/*
 * Keeps one byte array of stroke data in memory for the painting engine: load returns it whatever
 * group id is asked for, save with data replaces it, and the other save and delete methods do
 * nothing.
 */
package com.fennolix.nitroid.htcpen;

import com.htc.painting.engine.AbsSerializeDAO;

public class FileSerializeDAO extends AbsSerializeDAO {
	private byte[] mStroke;

	public FileSerializeDAO(byte[] stroke) {
		mStroke = stroke;
	}

	public byte[] getStroke() {
		return mStroke;
	}

	public byte[] load(int drawerGroupId) {
		return mStroke;
  }

	public void save(int drawerGroupId, byte[] byteArray) {
		mStroke = byteArray;
	}

	public void save() {
		
	}

	public void delete(int drawerGroupId) {
	}

	public void deleteAll() {

	}
}
