/*
 * Gathers static helpers that other client code calls without an instance, plus abstract drag
 * callbacks that subclasses implement. The largest path, dispatchCallback, takes an outcome and a
 * caller callback under the Dispatcher's current callback id. It then either runs the callback
 * inline on an AsyncHandler, recording exec stats and finishing the tag, or hands everything to a
 * named DispatchTask. trimStackTrace and collapseFrames rewrite a throwable chain so that runs of
 * frames from listed class prefixes shrink to one summary frame tagged with a marker line number.
 * Other groups cover directional focus geometry on Rects, text-view baseline, line-height and
 * direction helpers chosen by API level, money and JSON string conversion, request building on a
 * RequestDispatcher and receipt template formatting.
 */
package client.internal

import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.view.ActionMode
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EdgeEffect
import android.widget.TextView
import app.dispatch2.AliveRequestHandler as ActionRequestOptions
import app.dispatch2.AsyncHandler
import app.dispatch2.CallbackIdFormatter
import app.dispatch2.CallbackTracker
import app.dispatch2.DispatchTask5 as DispatchTask
import app.dispatch2.Dispatcher
import app.dispatch2.LogSink as DisposableOutcome
import client.internal.Disposable as DisposableState
import app.dispatch2.CallbackRecord as ExecRecord
import app.dispatch2.FailureImpl
import app.dispatch2.JsonWriter
import app.dispatch2.LoggingHandlerThread as NamedThreadFactory
import app.dispatch2.OutputBuilder
import io.renbeza.client.Action as RequestCallback
import app.dispatch2.RequestDispatcher
import dispatch.Scopes
import app.dispatch2.RenbezaClient
import app.dispatch2.SuspendAction
import app.dispatch2.TrackedHandler
import app.dispatch2.AwaitableAction
import factory.ClientFactory
import app.dispatch.Field
import app.dispatch.FieldMap
import app.dispatch.KeywordSet
import app.dispatch.LocaleKey
import app.dispatch.LocaleKeys as LocaleKeyFactory
import app.dispatch.CurrencyFormatter
import app.dispatch.LocaleKeys
import app.dispatch.ScopeException
import text.format.CompoundOption
import text.format.FieldRefOption
import text.format.Mandatory
import text.format.Option
import text.format.SelectorList as OptionGroup
import text.format.OptionList
import text.format.OptionSet
import text.format.QuotedText
import text.format.ReceiptTemplate
import format.Formatter2 as Helpers
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Entity
import io.renbeza.client.Outcome
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.toShortString
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.DiscoveryEnvironment
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.MauiEnvironment
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionOptionsHandler
import kotlinx.coroutines.suspendCancellableCoroutine
import app.model.ReceiptImpl
import io.renbeza.client.domain.Store as ReceiptOptions
import app.ipc.RequestInfo
import app.holder.StateHolder
import table.TableRenderer as TemplateWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern

abstract class ClientSupport {

  companion object {
    /**
     * These are the three ids that createTimedEntry tells apart: "wait" and "exec" pick their own
     * limits, and any other id takes the "resp" limit.
     */
    @JvmField val STATS_KINDS = arrayOf("wait", "exec", "resp")

    /**
     * The request id is qualified with the Dispatcher's current scope, and the timeout and uri
     * travel together as a two-element argument array.
     */
    @JvmStatic fun describeAction(action:Action<*>, requestId:String, timeoutMs:Long?, uri:String?):String {
      return Helpers.format(action, Scopes.qualify(Dispatcher.currentScope(), requestId), null,
        arrayOf<Any?>(timeoutMs, uri), false)
    }

    /**
     * Each known environment subtype maps to a fixed lowercase name, a DiscoveryEnvironment
     * reports its own description, and any other subtype yields "unknown".
     */
    @JvmStatic fun environmentName(env:IntegratorEnvironment):String{
      return when(env){
        is IntegratorEnvironment.KotlinEnvironment -> "kotlin"
        is IntegratorEnvironment.JavaEnvironment -> "java"
        is MauiEnvironment -> "maui"
        is IntegratorEnvironment.XamarinEnvironment -> "xamarin"
        is DiscoveryEnvironment -> env.description
        else -> "unknown"
      }
    }

    /**
     * Both prefixes are matched ignoring case, so "field_TOTAL" gives "TOTAL" and "Var_x" gives
     * "x"; a name with neither prefix comes back unchanged.
     */
    @JvmStatic fun stripFieldPrefix(name:String):String{
      return if (name.startsWith("FIELD_",true)){
        name.substring(6,name.length)
      }else if (name.startsWith("VAR_", ignoreCase = true)){
        name.substring(4, name.length)
      }else{
        name
      }
    }

    /**
     * A null result means either that the receipt has no usable locale or that the chosen locale
     * is already in keywordLocales. For example, de_DE with keywordLocales [de_DE] has a known
     * language and an exact match, so the result is null.
     */
    @JvmStatic fun pickLocale(receipt:ReceiptOptions?, keywordLocales:Collection<Locale>):Locale? {
      var locale: Locale? = receipt?.country?.locale()
      val lang = locale?.language

      // A missing locale, a blank language or the "und" language tag all count as having no
      // receipt locale.
      if (locale == null || lang == null || lang.isBlank() || locale.language == "und") {
        locale = null
      }

      if (locale != null) {
        // When the receipt's language has no keyword locale, the country's "en" locale is used
        // instead, or Locale.ENGLISH if the country is unknown or gives none.
        if (!keywordLocales.map { it.language }.contains(locale.language)){
          val country = Country.Countries.get(locale)
          locale = if (country != null) country.locale("en")?:Locale.ENGLISH else Locale.ENGLISH
        }

        // This is an exact Locale match, country included, so en_GB is still returned when only en
        // is listed.
        if (keywordLocales.contains(locale)){
          return null
        }
      }
      return locale
    }

    /**
     * A null callback or outcome is ignored without logging, and every failure inside the dispatch
     * is caught below, so this method does not throw to its caller.
     */
    @JvmStatic fun dispatchCallback(outcome:Outcome<*>?, callback: CallerCallback<Any?>?) {
      if (callback == null) return
      if (outcome == null) return

      try {
        // Must run while the Dispatcher has a current callback id; without one, the exception
        // thrown here is logged by the outer catch.
        val tag= Dispatcher.currentCallbackId() ?: throw IllegalStateException("!callback")
        val idStr= CallbackIdFormatter.formatter.format(tag, true)

        val handler= Dispatcher.currentHandler()
        val onHandler= Dispatcher.isCurrent(handler)
        // The callback counts as postponed whenever the calling thread is not the current
        // handler's thread; the flag goes into the exec record and the DispatchTask.
        val postponed=!onHandler
        val callbackThreadHandler=if(handler is AsyncHandler) handler else null

        // Inline path: only an AsyncHandler whose threadNaming is off runs the callback directly
        // on this thread; every other case falls through to the named task below.
        if (callbackThreadHandler!=null && !callbackThreadHandler.threadNaming){

          // An outcome that is a LogSink already marked disposed is not delivered; the refusal is
          // only logged at level 5, and only when that level is enabled.
          val disposable: DisposableState? = if (outcome is DisposableOutcome) outcome else null
          if (disposable != null && disposable.disposed){
            val logger= Dispatcher.logger() ?:return
            val filter = logger.logger
            if (filter.isEnabled(5)) {
              val entry = filter.errorWith(IllegalStateException("!dispatch: $idStr ~ $outcome"),
                "Cannot dispatch, disposed: %s ~ %s", idStr, outcome)
              if (entry != null) {
                logger.withSpan(filter.tagName, 5, entry)
                return
              }
              if (entry == null) return
              logger.logAt(5, entry, filter.tagName)
              return
            }
            return
          }

          // The timestamp is taken before the callback runs, so the exec record holds the start
          // time.
          val timestamp= System.currentTimeMillis()
          try {
            callback.invoke(outcome.result, outcome.failure)
          }catch (e:Throwable){
            // The callback's exception is stored in the Dispatcher instead of propagating, and the
            // rethrow flag is false.
            Dispatcher.recordFailure(Pair(e, false))
          }finally {
            // Whatever failure was recorded, whether by the catch above or earlier through the
            // Dispatcher, is read back here. It then reaches both the exec stats record and
            // finish.
            val (throwable, rethrow)= Dispatcher.takeFailure()
            val record= ExecRecord(tag,timestamp,"exec", Dispatcher.isMainThread(), postponed,throwable as Throwable?)
            callbackThreadHandler.execStats.add(record)

            // finish runs in the finally block, so the tag is closed even when the callback
            // throws.
            Dispatcher.finish(tag, throwable as Throwable?, rethrow as Boolean)
          }
          return
        }

        // Named path: the thread is named after the callback tag, and the handler name gets a "!"
        // suffix when the call did not come from the handler's own thread, as in
        // "renbeza-thread!".
        val threadName= tag.toString()
        val handlerName= (callbackThreadHandler?.name ?:"renbeza-thread") +
                (if (!onHandler) "!" else "")

        val task= DispatchTask(outcome, null, tag, postponed, callbackThreadHandler, idStr, callback)
        Helpers.runNamed(threadName, handlerName,task)
        return
      }
      catch (t:Throwable){
        // Setup failures, including a missing callback id, are logged at level 6 when a logger
        // exists and are not rethrown.
        Dispatcher.logger()?.logFull(6, t,
          "Suppressed %s callback exception: %s -> %s", Entity.POS,
          CallbackIdFormatter.describe(null),outcome
        )
      }
    }

    /**
     * Any error while rewriting is swallowed, so the throwable keeps its original trace. The
     * recursion passes a null entry, so only the outermost throwable gets the entry frame, while
     * every cause in the chain is trimmed.
     */
    @JvmStatic fun trimStackTrace(throwable:Throwable?, lineNumber:Int, entry:StackTraceElement?, ignored:Array<String>){
      if(throwable != null){
        try {
          val frames = throwable.stackTrace

          val count= frames.size
          // Avoid modifying already trimmed throwable
          if (count == 0 || frames[0].lineNumber != lineNumber) {
            // An empty trace also lands here and ends up holding only the entry frame, if one was
            // given.
            val trimmed = ArrayList<StackTraceElement>()
            if (entry != null){
              trimmed.add(entry)
            }

            collapseFrames(frames, lineNumber, count, ignored ,trimmed)

            throwable.stackTrace = trimmed.toTypedArray()
          }
        }catch (_:Throwable){
        }
      }

      val cause = throwable?.cause
      if (cause != null) {
        trimStackTrace(cause, lineNumber, null, ignored)
      }
    }

    @JvmStatic fun isBoxedInstance(expected:Class<*>, value:Any?):Boolean{
      return if (value != null) {
        val (boxed, raw) = boxedPair(expected)
        boxed.isInstance(value) || (raw != null && raw.isInstance(value))
      } else {
        // null can be represented by the type
        true
      }
    }

    @JvmStatic fun requiredOf(a:CompoundOption, b:OptionSet, optionSets:Array<OptionSet>):OptionGroup{
      return OptionGroup(true, listOf(a, b) + optionSets.asList(), 4)
    }

    @JvmStatic fun newPattern(pattern:String,vararg options: Option):FieldRefOption{
      return FieldRefOption(pattern,false, *options)
    }

    @JvmStatic fun withAndroidId(env:IntegratorEnvironment, context:Application?):IntegratorEnvironment{
      context?:return env
      if (env.appId == "androidId"){
        val androidId = getAndroidId(context)
        if (androidId == null) {
          return env
        }
        return when (env) {
          is IntegratorEnvironment.KotlinEnvironment -> IntegratorEnvironment.KotlinEnvironment(env.description, androidId)
          is IntegratorEnvironment.JavaEnvironment -> IntegratorEnvironment.JavaEnvironment(env.description, androidId)
          is MauiEnvironment -> MauiEnvironment(env.description, androidId)
          is IntegratorEnvironment.XamarinEnvironment -> IntegratorEnvironment.XamarinEnvironment(env.description, androidId)
          else -> DiscoveryEnvironment(androidId)
        }
      }
      return env
    }

    @JvmStatic suspend fun requestSuspend(
            clientManager: RequestDispatcher<*>,
            action: SuspendAction<*>,
            reqId: Long?,
            options: RequestHandlerOnRequestOptions?
    ): Any? {
      return suspendCancellableCoroutine<Any?> {
        clientManager.dispatchOnRequest(
                action.init(clientManager, it),
                reqId, ActionRequestOptions(action, options), null)
      }
    }

    /**
     * Only the first and last characters are checked, so any text that starts with '{' and ends
     * with '}' is returned unquoted and unescaped. The empty string becomes a pair of quotes.
     */
    @JvmStatic fun toJsonString(v:CharSequence):String{
      // Already a JSON object
      if (v.length > 0 && v[0] == '{' && v[v.length - 1] == '}') {
        return v.toString()
      }
      val length = v.length
      // Escape on a character basis
      val sb = StringBuilder()
      var lastPos = 0
      sb.append("\"")
      for (i in 0 until length) {
        val replacement: String? =
                if (v[i] < '\u0080')
                  JsonWriter.escapes[v[i].code]
                else when (v[i]) {
                  '\u2028' -> "\\u2028"
                  '\u2029' -> "\\u2029"
                  else -> null
                }
        if (replacement == null) continue
        if (lastPos < i) sb.append(v, lastPos, i)
        sb.append(replacement)
        lastPos = i + 1
      }
      if (lastPos < length) sb.append(v, lastPos, length)
      sb.append("\"")
      return sb.toString()
    }

    /**
     * The chain is walked from throwable itself through each cause, and the first instance of
     * clazz is returned, or null when the chain ends without one.
     */
    @JvmStatic fun findCause(clazz:Class<*>, throwable:Throwable?):Throwable?{
      throwable?:return null
      if (clazz.isInstance(throwable)){
        return throwable
      }

      var cause:Throwable?= throwable
      while (true){
        cause = cause?.cause

        if (cause != null) {
          if (clazz.isInstance(cause)){
            return cause
          }
        }else{
          return null
        }
      }
    }

    // Copies the frames, replacing runs of frames from an ignored class with a summary frame
    @JvmStatic fun collapseFrames(frames:Array<java.lang.StackTraceElement>, lineNumber:Int,
                        count:Int, dropNames:Array<String>, into:ArrayList<java.lang.StackTraceElement>){
      // Frames that already carry lineNumber are copied as they are. Frames with a line number of
      // 1 or below are dropped, unless they are native methods.
      var i = 0

      while (i < count) {
        var frame = frames[i]
        if (frame.lineNumber != lineNumber) {
          if (frame.lineNumber <= 1 && !frame.isNativeMethod) {
            ++i
            continue
          }

          for (name in dropNames){
            if (frame.className.startsWith(name)){
              // A run is the maximal block of consecutive frames whose class starts with this
              // prefix; only the first matching prefix in dropNames is used.
              var last = i + 1
              while (last < count && frames[last].className.startsWith(name)) {
                ++last
              }
              --last

              // chunks counts the frames after the first one in the run. For 0 or 1, all frames
              // are kept. For a run at indexes 3 to 7, chunks is 4: frame 3 is kept, then a frame
              // with method "..", file "4 lines" and the marker lineNumber replaces frames 4 to 7.
              val chunks= last - i
              if (chunks == 1) {
                into.add(frame)
                frame = frames[last]
              } else if (chunks > 1) {
                into.add(frame)
                frame = java.lang.StackTraceElement(name, "..", "$chunks lines", lineNumber)
              }
              // i points at the run's last frame, so the add and increment below finish the run
              // and move on.
              i = last
              break
            }
          }
        }

        into.add(frame)
        ++i
      }
    }

    /**
     * A null or blank value is never a match, even for an empty prefix.
     */
    @JvmStatic fun startsWithIgnoreCase(prefix:String,value:String?):Boolean{

      if (value.isNullOrBlank()) return false
      return value.startsWith(prefix, ignoreCase = true)
    }

    @JvmStatic fun isRtl(locale:Locale?):Boolean{
      if (locale == null) return false

      return try {
        // The direction comes from the first character of the locale's own display name; 1 and 2
        // are Character.DIRECTIONALITY_RIGHT_TO_LEFT and RIGHT_TO_LEFT_ARABIC. An empty name fails
        // the index and yields false.
        val p0=locale.getDisplayName(locale)[0]
        when (Character.getDirectionality(p0).toInt()) {
          1, 2 -> true
          else -> false
        }
      }catch (_:Exception){
        false
      }
    }

    /**
     * The method decides whether rect1 beats rect2 as the next focus from source. rect1 can only
     * win when it lies in source's beam and rect2 does not.
     */
    @JvmStatic fun isBetterCandidate(direction:Int, source:Rect, rect1:Rect, rect2:Rect):Boolean{
      val areOverlapIn1=overlapsInDirection(direction,source,rect1)
      val areOverlapIn2=overlapsInDirection(direction,source,rect2)

      if (areOverlapIn2 || !areOverlapIn1){
        return false
      }

      val resolvedInDirection1InDirection2= true

      // If rect2 is not entirely beyond source's leading edge in the direction, rect1 wins
      // outright; for FOCUS_LEFT that means rect2's right edge lies right of source.left.
      when (direction) {
        View.FOCUS_LEFT -> {
          if (source.left < rect2.right) {
            return true
          }
        }
        View.FOCUS_UP -> {
          if (source.top < rect2.bottom) {
            return true
          }
        }
        View.FOCUS_RIGHT -> {
          if (source.right>rect2.left) {
            return true
          }
        }
        View.FOCUS_DOWN -> {
          if (source.bottom >rect2.top) {
            return true
          }
        }
        else ->{
          throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }
      }

      // For FOCUS_UP and FOCUS_DOWN, rect1 also wins only if its near-edge gap is smaller than
      // rect2's far-edge distance. For example, with FOCUS_DOWN, source bottom 50, rect1 top 60
      // and rect2 bottom 90, the gaps are 10 and 40, so the result is true.
      if (direction != View.FOCUS_LEFT && direction !=View.FOCUS_RIGHT){
        val rectGap1=gapInDirection(direction,source,rect1)
        val rect2Gap=when (direction) {
          View.FOCUS_LEFT -> Math.max(1, source.left - rect2.left)
          View.FOCUS_UP -> Math.max(1, source.top - rect2.top)
          View.FOCUS_RIGHT -> Math.max(1, rect2.right - source.right )
          View.FOCUS_DOWN -> Math.max(1, rect2.bottom-source.bottom )
          else -> {
            throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
          }
        }

        return rectGap1<rect2Gap
      }

      return resolvedInDirection1InDirection2
    }

    /**
     * This is the beam test: for horizontal moves the vertical spans must overlap, and for
     * vertical moves the horizontal spans must overlap; touching edges count as overlap.
     */
    @JvmStatic fun overlapsInDirection(direction:Int, source:Rect, dest:Rect):Boolean{

      return when (direction){
        View.FOCUS_LEFT, View.FOCUS_RIGHT->{
          dest.bottom >= source.top && dest.top <= source.bottom
        }

        View.FOCUS_UP, View.FOCUS_DOWN-> {
          dest.right>=source.left&&dest.left<=source.right
        }
        else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
      }
    }

    @JvmStatic fun newPatternStrict(pattern:String, vararg options: Option):FieldRefOption{
      return FieldRefOption(pattern,true, *options)
    }

    /**
     * On API 31 and newer the value comes from P.e_2.b; on older releases the result is 0.
     */
    @JvmStatic fun getEdgeDistance(effect:EdgeEffect):Float{
      return if (Build.VERSION.SDK_INT>=31){
        P.e_2.b(effect)
      }else  0.0f
    }

    private fun getTextDirectionFactorInt(editText: k.d0_2): I.d_2 {
      // The paint is copied with the TextPaint copy constructor, so changes made to the returned
      // paint do not reach the view's own paint.
      val textPaintUsedForLayout = TextPaint(editText.paint)

      // FIRSTSTRONG_LTR is also the fallback used below for FIRST_STRONG_LTR and for unrecognised
      // directions on a left-to-right layout.
      var textDirectionHeuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
      val breakStrategy = P.m_2.a(editText)
      val hyphenationFrequency = P.m_2.d(editText)
      // Password fields are always laid out left to right, whatever their text direction setting.
      textDirectionHeuristic = if (editText.transformationMethod is PasswordTransformationMethod) {
        TextDirectionHeuristics.LTR
      } else if (Build.VERSION.SDK_INT >= 28 && (editText.inputType and 15) == 3) {
        val digits = P.o_2.b(P.n_2.a(editText.textLocale))
        val localeDirection = Character.getDirectionality(digits[0].codePointAt(0))
        if (localeDirection.toInt() != 1 && localeDirection.toInt() != 2) {
          TextDirectionHeuristics.LTR
        } else {
          TextDirectionHeuristics.RTL
        }
      } else {
        // An unrecognised text direction follows the layout direction: FIRSTSTRONG_RTL for a
        // right-to-left layout, otherwise the FIRSTSTRONG_LTR fallback.
        val isRtl = editText.layoutDirection == View.LAYOUT_DIRECTION_RTL
        when (editText.textDirection) {
          View.TEXT_DIRECTION_ANY_RTL -> TextDirectionHeuristics.ANYRTL_LTR
          View.TEXT_DIRECTION_LTR -> TextDirectionHeuristics.LTR
          View.TEXT_DIRECTION_RTL -> TextDirectionHeuristics.RTL
          View.TEXT_DIRECTION_LOCALE -> TextDirectionHeuristics.LOCALE
          View.TEXT_DIRECTION_FIRST_STRONG_LTR -> textDirectionHeuristic
          View.TEXT_DIRECTION_FIRST_STRONG_RTL -> TextDirectionHeuristics.FIRSTSTRONG_RTL
          else -> if (isRtl) TextDirectionHeuristics.FIRSTSTRONG_RTL else textDirectionHeuristic
        }
      }
      return I.d_2(
              textPaintUsedForLayout,
              textDirectionHeuristic,
              breakStrategy,
              hyphenationFrequency)
    }
    /**
     * On API 28 and newer the result is built from P.o_2.c(view); older releases compute paint,
     * direction, break strategy and hyphenation frequency field by field.
     */
    @JvmStatic fun textDirectionOf(view: k.d0_2):I.d_2{
      return if (Build.VERSION.SDK_INT >= 28) {
        I.d_2(P.o_2.c(view))
      } else {
        getTextDirectionFactorInt(view)
      }
    }
    /**
     * The syntax is ":name=pattern", split at the first '=', so ":FIELD_TOTAL=a=b" gives the name
     * "FIELD_TOTAL" and the pattern "a=b". Any other text, such as ":abc" with no '=', is taken
     * whole as the pattern with no name, and an empty arg fails at get(0).
     */
    @JvmStatic fun parseBinding(arg:String):StateHolder{
      arg.get(0).let {
        if (it == ':') {
          val argumentIndex = arg.indexOfFirst { it == '=' }
          if (argumentIndex != -1) {
            return createBinding(arg.substring(argumentIndex + 1, arg.length), arg.substring(1, argumentIndex))
          }
        }
      }
      return createBinding(arg, null)

    }
    @JvmStatic fun createBinding(pattern:String,fieldName:String?):StateHolder{

      // Unlike stripFieldPrefix, this check is case-sensitive: only an uppercase "FIELD_" name
      // must strip to a member of KeywordSet.keywords.
      if (fieldName != null
        && fieldName.startsWith("FIELD_", false)
      ){
        val key= stripFieldPrefix(fieldName)
        when (key){
          in KeywordSet.keywords->{}
          else->{
            throw IllegalArgumentException("!$fieldName=$pattern")
          }
        }
      }
      if (pattern=="this"
        &&(fieldName.isNullOrBlank())
      ){
        throw IllegalArgumentException("'this' requires a name")
      }

      try {
        // A "this" pattern is stored as a null regex with its name. PatternSyntaxException is an
        // IllegalArgumentException, so compile errors pass through unchanged, while other
        // exceptions are wrapped with the pattern as the message.
        return StateHolder(pattern.takeIf { it!="this" }?.let {
          Pattern.compile(it) },fieldName, 5)
      }catch (e:IllegalArgumentException){
        throw e
      }
      catch (e:Exception){
        throw IllegalArgumentException(pattern,e)
      }
    }
    /**
     * True when rect reaches further than source in the direction. For FOCUS_LEFT with source
     * spanning 100 to 200, a rect spanning 50 to 150 qualifies, but one spanning 150 to 250 does
     * not.
     */
    @JvmStatic fun isBeyondInDirection(direction:Int, source:Rect, rect:Rect):Boolean{
      when (direction){
        View.FOCUS_LEFT->{
          return (source.right>rect.right||source.left>=rect.right
                  )&&source.left>rect.left
        }
        View.FOCUS_UP->{
          return (source.bottom>rect.bottom || source.top>=rect.bottom)&&source.top>rect.top
        }
        View.FOCUS_RIGHT->{
          return (source.left<rect.left||source.right<=rect.left)&&source.right<rect.right
        }
        View.FOCUS_DOWN-> {
          return (source.top<rect.top||source.bottom<=rect.top)&&source.bottom<rect.bottom
        }
        else -> {
          throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }
      }
    }
    /**
     * This differs from requiredOf only in the leading false flag; both lists start with a and b,
     * followed by optionSets in order.
     */
    @JvmStatic fun optionalOf(a:CompoundOption, b:OptionSet, optionSets:Array<OptionSet>):OptionGroup{
      return OptionGroup(false, listOf(a, b) + optionSets.asList(), 4)
    }
    /**
     * This is the gap between source's leading edge and dest's near edge, clamped at 0. For
     * FOCUS_RIGHT with src.right 100, a dest.left of 130 gives 30 and a dest.left of 90 gives 0.
     */
    @JvmStatic fun gapInDirection(
      direction: Int, src: Rect, dest: Rect): Int {
      return when (direction) {
        View.FOCUS_LEFT -> Math.max(0, src.left - dest.right)
        View.FOCUS_UP -> Math.max(0, src.top - dest.bottom)
        View.FOCUS_RIGHT -> Math.max(0, dest.left - src.right)
        View.FOCUS_DOWN -> Math.max(0, dest.top - src.bottom)
        else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
      }
    }

    @JvmStatic fun charMatcher(c:Char):QuotedText{
      return QuotedText(c.toString(), Mandatory.MANDATORY)
    }
    /**
     * This is the offset between centers perpendicular to the move, and integer division rounds
     * each center down. For example, tops 0 and 10 with heights 50 and 21 give centers 25 and 20,
     * so the result is 5.
     */
    @JvmStatic fun centerDistance(direction:Int, src:Rect, dest:Rect):Int{
      when (direction) {
        View.FOCUS_LEFT,
        View.FOCUS_RIGHT -> {
          val srcCenterY = src.top + src.height() / 2
          val destCenterY = dest.top + dest.height() / 2
          return Math.abs(srcCenterY - destCenterY)
        }

        View.FOCUS_UP,
        View.FOCUS_DOWN -> {
          val srcCenterX = src.left + src.width() / 2
          val destCenterX = dest.left + dest.width() / 2
          return Math.abs(srcCenterX - destCenterX)
        }
        else -> {
          throw IllegalArgumentException("direction must be one of " +
                  "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }
      }

    }

    /**
     * When MANDATORY is already present, the caller's option order is kept as it is.
     */
    @JvmStatic fun buildPattern(p0:String,options:Array<Option>):QuotedText{
      val mandatory = Mandatory.MANDATORY
      if (options.contains(mandatory)) {
        return QuotedText(p0, *options)
      }
      // Mandatory goes first when missing
      val optionsWithMandatory = arrayOf<Option>(mandatory) + options
      return QuotedText(p0, *optionsWithMandatory)
    }
    /**
     * On API 31 and newer the result of P.e_2.c is returned; older releases call P.d_2.a and
     * return f0 unchanged.
     */
    @JvmStatic fun onPullDistance(effect:EdgeEffect, f0:Float, f1:Float):Float{
      if (Build.VERSION.SDK_INT>=31){
        return P.e_2.c(effect, f0, f1)
      }else{
        P.d_2.a(effect, f0, f1)
        return f0
      }
    }

    @JvmStatic fun pairOf(a:OptionSet,b:OptionSet, vararg options:Option):OptionList{
      return OptionList(listOf(a,b), *options)
    }

    @JvmStatic fun tripleOf(a: FieldRefOption, b: QuotedText, c: FieldRefOption,vararg options:Option):OptionList{
      return OptionList(listOf(a,b,c), *options)
    }

    @JvmStatic fun getOrCreateLocaleCache(l:Locale):CurrencyFormatter{
      // The formatter is put back into the cache on every call, both after a hit and after a miss
      // that created a new one.
      return (CurrencyFormatter.cache.get(l) as CurrencyFormatter? ?: CurrencyFormatter(l)).also { CurrencyFormatter.cache.put(l,it) }
    }

    @JvmStatic
    fun fillRequestFields(builder:OutputBuilder, receipt:ReceiptImpl): OutputBuilder {

      // acquirer, receiptToken and posData are added with false as the last argument, and every
      // other key with true.
      builder.add("requestId", receipt.requestId, true)
      builder.add("entity", receipt.entity, true)
      builder.add("templateId", receipt.templateId, true)
      builder.add("rows", receipt.rows, true)
      builder.add("minWidthInChars", receipt.minWidthInChars, true)
      builder.add("acquirer", receipt.acquirer, false)
      builder.add("locale", receipt.locale, true)
      builder.add("store", receipt.store, true)
      builder.add("scheme", receipt.scheme, true)
      builder.add("receiptToken", receipt.receiptToken, false)
      builder.add("posData", receipt.posData, false)

      // Receipt fields go into a child builder that is attached under "fields" after all the
      // top-level keys.
      val details = builder.child()

      for (key in receipt.fields) {
        details.add(key, receipt.fields.get(key), true)
      }
      builder.add("fields", details, true)

      return builder
    }

    @JvmStatic fun createTimedEntry(client:RenbezaClient?, id:String,
      requestInfo: RequestInfo, adaptByServer:Boolean): CallbackTracker {
      val statsConfig = client?.options?.statsOptions
      // Configured limits below zero become 0. Without a client, stats options or a configured
      // value, the limits are 1000 for "wait", 2000 for "exec" and 10000 for any other id.
      val limit = when (id) {
        "wait" -> statsConfig?.waitLimit?.let { if (it < 0L) 0L else it }
        "exec" -> statsConfig?.execLimit?.let { if (it < 0L) 0L else it }
        else -> statsConfig?.respLimit?.let { if (it < 0L) 0L else it }
      } ?: when(id){
        "wait"->1000L
        "exec"->2000L
        else->10000L
      }
      // The client's logger is handed to the tracker only when adaptByServer is set.
      return CallbackTracker(id, limit, requestInfo,
        if (adaptByServer) client?.logger else null)
    }
    @JvmStatic fun startThread(prio:Int,name:String?):NamedThreadFactory{
      // isDaemon has to be set before start, because Thread.setDaemon throws on a thread that is
      // already running.
      return NamedThreadFactory(name, prio).apply {
        isDaemon=true
        start()
      }
    }
    /**
     * Before API 28, top padding is set so that the first baseline sits offset pixels from the
     * top. Font ascent and top are negative, so an offset of 40 with a top of -30 gives padding
     * 10. An offset not larger than the font's own extent leaves the padding as it is.
     */
    @JvmStatic fun setFirstBaselineTo(view:TextView, offset:Int) {
      Helpers.checkNonNegative(offset)
      if (Build.VERSION.SDK_INT >= 28) {
        P.o_2.d(view, offset)
      } else {
        val fontMetrics = view.paint.fontMetricsInt
        val top = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
        if (offset > Math.abs(top)) {
          view.setPadding(view.paddingLeft, offset + top, view.paddingRight, view.paddingBottom)
        }
      }

    }
    /**
     * The method always throws; the RuntimeException return type lets callers write "throw
     * raise(...)" so the compiler treats the call as a throw.
     */
    @JvmStatic fun raise(i:FailureImpl):RuntimeException{
      throw i.asFailureException(null)
    }
    /**
     * Bottom padding becomes offset minus the font's bottom or descent, so an offset of 20 with a
     * descent of 6 gives 14. Smaller offsets leave the padding untouched.
     */
    @JvmStatic fun setLastBaselineTo(view:TextView, offset:Int) {
      Helpers.checkNonNegative(offset)
      val fontMetrics = view.paint.fontMetricsInt
      val bottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
      if (offset > Math.abs(bottom)) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, offset - bottom)
      }
    }

    /**
     * Being inline, the block may return from the enclosing function, and the finally still
     * unlocks on both a return and an exception.
     */
    @JvmStatic inline fun <T>withLock(lock:ReentrantLock, a:() -> T):T{
      lock.lock()
      try {
        return a.invoke()
      }
      finally {
        lock.unlock()
      }
    }

    /**
     * The second element is the primitive or wrapper counterpart of type. int gives (int,
     * Integer), Integer gives (Integer, int), and String or void gives a null second element.
     */
    @JvmStatic fun boxedPair(type:Class<*>): Pair<Class<*>, Class<*>?> {
        return Pair(type, if (type.isPrimitive) {
          when (type) {
            java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
            java.lang.Integer.TYPE -> java.lang.Integer::class.java
            java.lang.Float.TYPE -> java.lang.Float::class.java
            java.lang.Long.TYPE -> java.lang.Long::class.java
            java.lang.Short.TYPE -> java.lang.Short::class.java
            java.lang.Byte.TYPE -> java.lang.Byte::class.java
            java.lang.Character.TYPE -> java.lang.Character::class.java
            java.lang.Double.TYPE -> java.lang.Double::class.java
            else -> null
          }
        } else {
          when (type) {
            java.lang.Boolean::class.java -> java.lang.Boolean.TYPE
            java.lang.Integer::class.java -> java.lang.Integer.TYPE
            java.lang.Float::class.java -> java.lang.Float.TYPE
            java.lang.Long::class.java -> java.lang.Long.TYPE
            java.lang.Short::class.java -> java.lang.Short.TYPE
            java.lang.Byte::class.java -> java.lang.Byte.TYPE
            java.lang.Character::class.java -> java.lang.Character.TYPE
            java.lang.Double::class.java -> java.lang.Double.TYPE
            else -> null
          }
        })
      }

    /**
     * getFontMetricsInt(null) returns the font's natural line spacing, and the difference is added
     * as extra spacing with a multiplier of 1. A target of 24 with a natural spacing of 19 adds 5,
     * and an equal target leaves earlier spacing in place.
     */
    @JvmStatic fun setLineHeight(view: TextView, lineHeightPx:Int) {
      Helpers.checkNonNegative(lineHeightPx)

      val originalLineHeight = view.paint.getFontMetricsInt(null)
      if (lineHeightPx != originalLineHeight) {
        view.setLineSpacing(
          (lineHeightPx - originalLineHeight).toFloat(), 1f
        )
      }
    }
    /**
     * A TrackedHandler is reused when the calling thread has no Looper or shares its Looper.
     * Otherwise it is rebuilt on the caller's Looper, keeping its name, flags and the wait and
     * exec stats it reports.
     */
    @JvmStatic fun wrapHandler(callbacks:Handler?, async:Boolean):Handler?{
      if (callbacks == null) {
        return null
      } else if (callbacks is TrackedHandler) {
        return callbacks.let { m1 ->
          val myLooper= Looper.myLooper()
          if (myLooper == null || myLooper == m1.looper){
            m1
          }else{
            val mainHandler= Handler(myLooper)
            TrackedHandler(m1.name, mainHandler,
              m1.namingThreads, m1.ownsLooper, m1.getWaitStats(), m1.getExecStats())
          }
        }
      } else if (callbacks is AsyncHandler) {
        return callbacks
      } else {
        // Any other plain Handler is wrapped under the name "renbeza-thread" with the given async
        // flag and no stats.
        return TrackedHandler("renbeza-thread",callbacks, async, false,
          null, null)
      }
    }
    @JvmStatic fun setSurroundingText(editorInfo:EditorInfo, text:CharSequence?, selStart:Int, selEnd:Int) {
      if (editorInfo.extras == null) {
        editorInfo.extras = Bundle()
      }
      // The keys are the ones androidx EditorInfoCompat reads. The text is copied into a
      // SpannableStringBuilder, and a null text is stored as null.
      editorInfo.extras.putCharSequence(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", text?.let { SpannableStringBuilder(it) })
      editorInfo.extras.putInt(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selStart)
      editorInfo.extras.putInt(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selEnd)
    }
    /**
     * native must actually be a RequestDispatcher, or the cast throws ClassCastException. When bit
     * 0x10 of computed is set, options is replaced by null.
     */
    @JvmStatic fun requestFrom(native:ConfigManager, reqId:Long?, useSession:Boolean?, callback: RequestCallback<*>, options:RequestHandlerOnRequestOptions? = null, computed: Int = 0):Request{
      return (native as RequestDispatcher<*>).request(callback, reqId, useSession,
        if ((computed and 0x10) != 0) null else options) }
    @JvmStatic fun requestFromTransaction(native:TransactionManager, reqId:Long?, useSession:Boolean?, callback:RequestCallback<*>, options:io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions? = null,
      computed: Int = 0):Request{
      return (native as RequestDispatcher<*>).request(callback, reqId, useSession,
        if ((computed and 0x10) != 0) null else options) }
    /** The exception that raises [failure]: its own [Failure.asFailureException]. */
    @JvmStatic fun toException(failure: Failure): FailureException = failure.asFailureException()

    /**
     * Whether [text] falls under the AID [aid]: it starts with [aid], ignoring case. A null [text]
     * never does.
     */
    @JvmStatic fun aidContains(aid: String, text: String?): Boolean =
      text != null && text.startsWith(aid, ignoreCase = true)

    /**
     * The value becomes an amount in the currency's minor units, built as integer digits followed
     * by the fraction digits. In USD, 12.345 with HALF_UP gives 12.35 and then 1235, 12 gives "12"
     * padded with "00" to 1200, and -3.10 gives 310, negated to -310.
     */
    @JvmStatic fun toAmount(v:BigDecimal, c:Currency, m:RoundingMode?):Amount{
    try {
      val (units, decimal) = v.setScale(c.defaultFractionDigits, m).abs()
              .divideAndRemainder(BigDecimal.ONE)
      val cent = if (units.compareTo(BigDecimal.ZERO) == 0) {
        // 0.XY
        if (decimal.compareTo(BigDecimal.ZERO) == 0)
          "0"
        else
          decimal.toString().substring(2) // Strip leading "0."
      } else {
        // XY.ZW
        if (decimal.compareTo(BigDecimal.ZERO) == 0)
          units.toBigInteger().toString() + "".padEnd(c.defaultFractionDigits, '0')
        else
          units.toBigInteger().toString() + decimal.toString().substring(2) // Strip leading "0."
      }
      // Any failure in this conversion, including a rounding mode that cannot handle the extra
      // digits, is rethrown through raise with an "invalid amount" message.
      var value = cent.toLong()
      if (v.signum() < 0) {
        value = -value
      }
      return Amount(value, c)
    }catch (e:Exception){
      throw raise(FailureImpl(null, null, null, 320, 1024, 0, null,
        "invalid amount: ($v, $c) - ${e.message}", e, 2511))
    }
  }

    /**
     * On API 27 and below a non-null callback is wrapped in P.q_2 with the text view, but a
     * callback that is already a P.q_2 is not wrapped again. Newer releases and null pass through.
     */
    @JvmStatic fun wrapActionModeCallback(callback:ActionMode.Callback?, textView:TextView):ActionMode.Callback?{
      return if (Build.VERSION.SDK_INT<=27 &&
        callback !is P.q_2 && callback!=null){
        P.q_2(callback,textView)
      }else callback
    }
    /**
     * When the full parse fails, the text before the first '-' is tried. "12-rc" gives 12, "-5"
     * parses whole as -5, and both "-x" and "abc" give null.
     */
    @JvmStatic fun parseIntOrNull(radix:Int, str:String?):Int? {
      return if (str!=null) {
        try {
          str.toInt(radix)
        } catch (_: Exception) {
          try {
            str.split("-").get(0).toInt(radix)
          } catch (_: Exception) {
            null
          }
        }
      } else null
    }

    @JvmStatic fun convertOutput(type: OutputType<*>, output:Output, lineWidth:Int?, rows:Int?, timestamp:String?): Any? {
    val value = try {
      type.outputFrom(output, lineWidth, rows, timestamp)
    } catch (e: Exception) {
      // A FailureImpl, whether built here from an exception or returned directly by outputFrom,
      // gets the output attached and is passed to raiseFailureException, whose result is returned.
      FailureImpl(null, null, null, 320, 2000, 0, null, null, e, 3023)
    }

    return when (value) {
      is FailureImpl -> {
        value.value = output
        value.raiseFailureException()
      }
      else -> value
    }
  }

    /**
     * This is a suspending request with no options; native must be a RequestDispatcher.
     */
    @JvmStatic suspend fun runRequest(native:ConfigManager, reqId:Long?, action:SuspendAction<*>):Any? {
      return requestSuspend(native as RequestDispatcher<*>, action, reqId,
              null)
    }

    @JvmStatic fun describeClient():String{
      return ClientFactory.client?.clientManager?.descriptor.toShortString() ?: "N/A"
    }
    @JvmStatic fun formatTemplate(template: ReceiptTemplate,
                      entries:FieldMap, width: Int?, separator: String?, vararg ignored: CompoundOption): String {
      try {
        var fields = entries
        // The field map is copied only when the separator differs from the current SEPARATOR
        // value, so the caller's entries are never modified.
        if (separator != null) {
          val current = entries.get("SEPARATOR")
          if (separator != current?.value) {
            val copy = FieldMap(entries.config, entries.scope, entries.entries)
            copy.put("SEPARATOR", Field(null, separator))
            fields = copy
          }
        }
        val writer=TemplateWriter()
        val sourceWithoutActions= StateHolder(template, writer, 6)
        // With no options the template is formatted once with a null option. Otherwise it is
        // formatted once per option, and the results are joined in the options' order.
        if (ignored.isEmpty()){
          return sourceWithoutActions.format(fields, width, null) as String
        }else{
          val builder=StringBuilder()
          ignored.map { option->
            builder.append(sourceWithoutActions.format(fields, width, option) as String)
          }
          return builder.toString()
        }
      } catch (e:ScopeException){
        // ScopeException is the only exception converted into a failure; others propagate
        // unchanged.
        throw raise(FailureImpl(null, null, null, 320, 1130, 0, null, e.message, e, 2511))
      }
    }
    @JvmStatic fun formatEntity(request: ReceiptImpl, width: Int?, separator: String?, vararg ignored: CompoundOption) = formatTemplate(
            request.template,
            request.fields,
            width,
            separator,
            *ignored)

    /**
     * A null or blank id, or any exception from the settings lookup, yields null.
     */
    @JvmStatic fun getAndroidId(context : Context): String? {
      try {
        val rawId = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID)
        if (!rawId.isNullOrBlank()) return rawId
      } catch (_: Exception) {
      }
      return null
    }

    /**
     * Bit 2 of flags drops the string and bit 4 drops the locale, so flags 6 passes both as null.
     */
    @JvmStatic fun getMessageFormat(notation:String, string:String?, locale:Locale?, flags:Int):LocaleKey{
      return LocaleKeyFactory.of(
        notation,
        if ((flags and 2) != 0) null else string,
        if ((flags and 4) != 0) null else locale
      )
    }
  }

  /**
   * The members below are left to subclasses; this class never calls them. onViewCaptured does
   * nothing by default, and both default drag ranges are 0.
   */
  abstract fun tryCaptureView(child:View, pointerId:Int):Boolean
  open fun onViewCaptured(child:View, pointerId:Int){

  }
  abstract fun onDragStarted(state: AwaitableAction, edge:Float)
  abstract fun onEdgeEnabledChanged(enabled:Boolean)
  abstract fun onCaptureEnabledChanged(enabled:Boolean)

  abstract fun onViewReleased(child:View, xvel:Float, yvel:Float)
  abstract fun onViewPositionChanged(child:View, left:Int, top:Int)

  abstract fun onStateChanged(state:Int)

  abstract fun getHorizontalDragRange(child:AwaitableAction):Float
  open fun getDefaultDragRange(): Int = 0
  open fun getVerticalDragRange(child: View):Int =0

  abstract fun clampVerticalPosition(child:View, top:Int):Int
  abstract fun clampHorizontalPosition(child:View, left:Int):Int
  abstract fun applyFilters(filters:Array<InputFilter>):Array<InputFilter>
}
