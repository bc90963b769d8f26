/*
 * Holds one timed callback phase (id, start and end times, name, resumed flag, thread snapshot and
 * failure) and renders it in several output formats. The constructor stamps the end time and
 * derives the duration, so a record should be built as soon as the phase ends. Records order by
 * creation time. The warning flag combines the failure, a settable flag and the thread snapshot.
 * Text and localised JSON renderings are computed once and then reused.
 */
package app.dispatch2;

import android.os.PersistableBundle;

import factory.ClientFactory;
import client.internal.ClientSupport;
import client.internal.Named;
import io.renbeza.client.LocalisedOutputType;
import io.renbeza.client.OutputType;
import io.renbeza.client.OutputTypes;
import io.renbeza.client.OutputUtil;
import io.renbeza.client.meta.CallbackStat;
import text.Strings;

public final class CallbackRecord implements CallbackStat, ResultMapper, Named {
   /**
    * Can be set after construction to force getWarn to return true.
    */
   public boolean suppressWarn;
   public final int id;
   public final long created;
   public final String name;
   public final Boolean resumed;
   public final Throwable throwable;
   public final long recorded;
   public final long time;
   public final ThreadSnapshot thread;
   public final Object stringOutput;
   public final Object localisedJsonOutput;

   public CallbackRecord(int id, long created, Boolean resumed, boolean mainThread) {
      this(id, created, "wait", resumed, mainThread, null);
   }

   public CallbackRecord(int id, long created, String name, Boolean resumed, boolean mainThread, Throwable throwable) {
      this.id = id;
      this.created = created;
      this.name = name;
      this.resumed = resumed;
      this.throwable = throwable;
      this.recorded = System.currentTimeMillis();
      // Duration runs from the caller's start to construction: created 1000 and a clock reading of
      // 1250 give time 250.
      this.time = this.recorded - this.created;
      this.thread = new ThreadSnapshot(mainThread);
      ToStringSupplier stringText = new ToStringSupplier(this, 1);
      // PUBLICATION mode may run a supplier more than once under concurrent first reads, but only
      // one result is kept for later reads.
      kotlin.LazyThreadSafetyMode mode = kotlin.LazyThreadSafetyMode.PUBLICATION;
      this.stringOutput = kotlin.LazyKt.lazy(mode, stringText);
      this.localisedJsonOutput = kotlin.LazyKt.lazy(mode, new ToStringSupplier(this, 0));
   }

   @Override
   public final OutputBuilder mapResult(OutputBuilder builder, Integer depth) {
      ClientFactory.writeCallback(builder, this);
      return builder;
   }

   @Override
   public final int compareTo(CallbackStat other) {
      CallbackStat stat = (CallbackStat)other;
      // Returns -1, 0 or 1 by creation time alone, so records from the same millisecond compare
      // equal whatever their ids.
      return Long.signum(this.created - stat.getCreated());
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof CallbackRecord) {
         if (other != this) {
            CallbackRecord record = (CallbackRecord)other;
            // Name, resumed flag and failure are ignored here; hashCode uses only the id, which
            // equal records always share.
            if (this.id != record.id || !kotlin.jvm.internal.Intrinsics.areEqual(this.thread, record.thread) || this.created != record.created || this.recorded != record.recorded || this.time != record.time) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   @Override
   public final long getCreated() {
      return this.created;
   }

   @Override
   public final int getId() {
      return this.id;
   }

   @Override
   public final String getName() {
      return this.name;
   }

   @Override
   public final long getRecorded() {
      return this.recorded;
   }

   @Override
   public final Boolean getResumed() {
      return this.resumed;
   }

   @Override
   public final CallbackStat.Thread getThread() {
      return this.thread;
   }

   @Override
   public final Throwable getThrowable() {
      return this.throwable;
   }

   @Override
   public final long getTime() {
      return this.time;
   }

   @Override
   public final boolean getWarn() {
      // Returns false only when there is no failure, the flag is clear, and the snapshot is
      // neither unexpected nor main.
      if (this.throwable == null && !this.suppressWarn) {
         ThreadSnapshot snapshot = this.thread;
         if (!snapshot.unexpected && !snapshot.main) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      return this.id;
   }

   @Override
   public final boolean immutable() {
      return true;
   }

   @Override
   public final Object toOutput(OutputType type, Integer indent, Integer level, String tag) {
      // The delegate picks the format, but the original type is still handed to the writers.
      OutputType delegate = OutputUtil.delegate(type);
      if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.STRING)) {
         return this.toString();
      }

      if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.SHORT_STRING)) {
         boolean warn = this.getWarn();
         String label = this.name;
         // For name "exec", id 7, created 1000, recorded 1250 and no warning this gives
         // "exec:7=[1000-1250]=250ms"; with a warning the name is first passed through
         // Strings.suffixed with "!".
         return (warn ? Strings.suffixed(label, "!") : label) + ":" + this.id + "=[" + this.created + "-" + this.recorded + "]=" + this.time + "ms";
      }

      if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.JSON)) {
         if (type instanceof LocalisedOutputType) {
            // Only localised JSON uses the cached value; other JSON types build a new writer on
            // each call.
            return (String)((kotlin.Lazy)this.localisedJsonOutput).getValue();
         }

         OutputBuilder jsonOutput = new JsonWriter(2, type);
         ClientFactory.writeCallback(jsonOutput, this);
         return (String)jsonOutput.build();
      }

      if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.CSV)) {
         OutputBuilder csvWriter = new CsvWriter(type, indent, 12);
         ClientFactory.writeCallback(csvWriter, this);
         return (String)csvWriter.build();
      }

      if (kotlin.jvm.internal.Intrinsics.areEqual(delegate, OutputTypes.BUNDLE)) {
         OutputBuilder bundleOutput = new BundleOutput(2, type);
         ClientFactory.writeCallback(bundleOutput, this);
         return (PersistableBundle)bundleOutput.build();
      }

      // Any other format goes to the shared converter.
      return ClientSupport.convertOutput(type, this, indent, level, tag);
   }

   @Override
   public final String toString() {
      return (String)((kotlin.Lazy)this.stringOutput).getValue();
   }
}
