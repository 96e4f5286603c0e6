/*
 * Holds one cheat's code text together with valid and enabled flags. setCode stores new text,
 * clears both flags and returns false.
 */
package com.dalbenor.emulib;

public class Cheat
{
  protected boolean enabled;
  protected boolean valid;
  protected String  code;

  public Cheat() { valid=enabled=false; code = null; }

  public boolean isValid() { return(valid); }

  public boolean setCode(String Code) { code=Code; return(valid=enabled=false); }
  public String  toString() { return(code); }
};
