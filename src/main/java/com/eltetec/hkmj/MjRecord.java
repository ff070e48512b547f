/*
 * Stores 49 integer counters and converts them to and from one bar-separated string for the record
 * store.
 */
package com.eltetec.hkmj;

import com.eltetec.tools.RecordStore2;

public final class MjRecord {
	
  public int[] values=new int[49];
  String separator = "|";

  public MjRecord() {
    for (int i = 0; i < 49; i++) values[i] = 0;
  }

  public final void importRecord(String sp) throws Exception {
	String[] datas=RecordStore2.split(sp,separator);  
    // Import rejects anything but exactly 49 fields.
    if (datas.length != 49) throw new Exception("MJ Record Import Data Error!!");
    for (int i = 0; i < datas.length; i++) values[i] = Integer.parseInt(datas[i]);
  }

  public final String exportRecord() {
    String out = "";
    for (int i = 0; i < values.length; i++)
      out += Integer.toString(values[i]) + separator;

    // Drops the trailing bar, so all zeros export as 49 "0" values.
    out = out.substring(0, out.length() - separator.length()); 
    return out;
  }
  
}
