package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.util.WmiByteArrayInputStream;

/**
 * 
 * The garbage dag represents a part of an expression that could not be
 * understood while parsing. Reading always yields one shared garbage dag.
 */
public class GarbageDagFactory
  extends AbstractDagFactory
{
  // shared instance returned for every read
  private static final Dag garbageDag = Dag.createDag(MapleNumbers.GARBAGE_CASE, null, null, false);

  /**
   * Read a graph from the supplied stream. gives you a dag
   * of type GARBAGE.
   */
  public Dag readDotm(WmiByteArrayInputStream is) {
    // Nothing is read from the stream, and every call gets the same shared instance, so callers
    // must not modify it.
    return garbageDag;
  }

  /**
   * write a graph to the specified stream.
   */
  public void writeDotm(StringBuffer sb, Dag dag) {
    // only the type code of the garbage dag is written.
    sb.append((char) ((MapleNumbers.dotMOutputTable[MapleNumbers.GARBAGE_CASE] + (int)'!') - 1));
  }
}
