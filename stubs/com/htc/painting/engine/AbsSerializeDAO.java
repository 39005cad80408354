// Stand-in for the HTC pen SDK's stroke store: the painting view loads and saves each stroke group's bytes through it.
package com.htc.painting.engine;

public abstract class AbsSerializeDAO {

	public abstract byte[] load(int drawerGroupId);

	public abstract void save(int drawerGroupId, byte[] byteArray);

	public abstract void save();

	public abstract void delete(int drawerGroupId);

	public abstract void deleteAll();
}
