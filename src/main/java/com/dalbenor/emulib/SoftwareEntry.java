package com.dalbenor.emulib;

import java.util.ArrayList;
import java.util.HashMap;

// A software catalog entry, with its downloaded details and screenshots

class SoftwareEntry
{
	public String title;
	public String id;
	public String type;
	public String note;
	/**
	 * details holds Pair(label, value) rows with the title at index 0; images maps list position
	 * to a drawable.
	 */
	public ArrayList details;
	public HashMap images;

	// Constructor
	public SoftwareEntry(String _title, String _id, String _type)
	{
		title = _title;
		id = _id;
		type = _type;
		note = null;
		details = new ArrayList();
		images = new HashMap();
	}

	// Returns the title, or "???" if there is none
	@Override
	public String toString() { return title == null? "???": title;}
}
