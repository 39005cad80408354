/*
 * Category record type that creates fresh Category instances for the data layer and returns the
 * inherited projection map unchanged.
 */
package com.fennolix.data.appobjects;

import com.fennolix.data.dataobjects.ND_CategoryData;
import com.fennolix.libraries.data.DBBase;

import java.util.HashMap;

public class Category extends ND_CategoryData
{
	
	@Override
	public DBBase newInstance() {
		return new Category();
	}
	
	
    public HashMap<String, String> getColumnNamesExt() {
        HashMap<String, String> map = super.getProjectionMap();

        return map;
    }
}
