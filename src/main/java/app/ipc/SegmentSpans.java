/*
 * An Iterable whose default iteration walks KeyGroup.allKeys.
 */
package app.ipc;

import java.util.Iterator;

import keys.KeyGroup;

public interface SegmentSpans extends Iterable, kotlin.jvm.internal.markers.KMappedMarker
{

   @Override
   public default Iterator iterator()
   {
      return KeyGroup.allKeys.iterator();
   }

}
