// Stand-in for the host engine's item class: an RSBItem over a DataRow.
package ValdaLia;

import belvomex.odata.RSBItem;

public class ItemAdapter implements RSBItem {
  private final DataRow row;
  private boolean persistent;

  public ItemAdapter(DataRow row) {
    this.row = row;
  }

  public DataRow getRow() {
    return row;
  }

  // The host reads an operation's inputs from its input item itself, so what is written to a
  // persistent item shows through getInput; the flag is kept for the caller's sake.
  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  @Override
  public String getAttr(String name) {
    return row.getValue(name);
  }

  @Override
  public void setAttr(String name, String value) {
    row.setValue(name, value);
  }

  @Override
  public int getAttrCount(String name) {
    return row.getCount(name);
  }

  @Override
  public void copyFrom(RSBItem other) {
    row.copyFrom(((ItemAdapter) other).getRow());
  }
}
