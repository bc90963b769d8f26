/*
 * Holds one shared client and collects the helpers around it: a parser for a line-based template
 * markup, a text-deletion helper that keeps emoji spans whole, builders for request
 * configurations, a mapping from throwables to failures, and writers that put domain objects field
 * by field into an output builder. The client lives in the companion's `client` field and is
 * created only while holding the lock on the companion object, through CLIENT_HOLDER, so a second
 * creation is refused. Template parsing runs from parse into parseGroup, which recurses for nested
 * groups and calls skipEscapes and parseTrait, and parseTrait ends in createTrait. Apart from the
 * client field, the companion functions keep no state and take everything they need as arguments.
 */
package factory

import android.os.Build
import android.os.RemoteException
import android.text.Editable
import android.text.Selection
import android.view.View
import androidx.emoji2.text.EmojiSpan
import compat.CompatView
import app.dispatch2.RequestImpl as ActivationProxy
import app.dispatch2.AppSdkInfo as AppDescriptor
import app.dispatch2.CallbackIdFormatter as CallbackIds
import app.dispatch2.CallbackRecord
import app.dispatch2.CallbackTracker as CallbackStatsImpl
import app.dispatch2.ClientCapabilities as CapabilitiesImpl
import app.dispatch2.ReadOnlyOutputList as ChunkList
import app.dispatch2.FailureCodes as FailureCodeNames
import app.dispatch2.FailureCodes
import app.dispatch2.RateTracker as FailureCounter
import app.dispatch2.FailureImpl
import app.dispatch2.OutputBuilder as FieldWriter
import app.dispatch2.MainThread
import core.ModeFlag
import app.dispatch2.RenbezaClient as PosImpl
import app.dispatch2.RequestRecord as PosRequestState
import app.dispatch2.ClientReadiness as ReadinessImpl
import app.dispatch2.MatchKey as RequestConfig
import app.dispatch2.RequestOptionsImpl
import app.dispatch2.Version as ResultHandler
import app.dispatch2.Flags as StateFlags
import defaults.Defaults
import format.Formatter2 as Describe
import text.format.Alignment as Appearance
import text.format.CompoundOption as Block
import text.format.Bold
import text.format.UnknownOption as CustomTrait
import text.format.DefaultOption as DefaultValue
import text.format.OptionSet as Element
import text.format.ExcludeOption as Exclude
import text.format.FieldRefOption as FieldElement
import text.format.Fill
import text.format.OptionList as Group
import text.format.IncludeOption as Include
import text.format.Italic
import text.format.SelectorList as Line
import text.format.LocaleOption as LocaleTrait
import text.format.Lowercase
import text.format.Mandatory
import text.format.Merge
import text.format.Optional
import text.format.PadEndOption as PadEnd
import text.format.PadStartOption as PadStart
import text.format.CharPadding as Padding
import text.format.RemoveRegexOption as Remove
import text.format.ReceiptTemplate as Template
import text.format.QuotedText as TextElement
import text.format.Option as Trait
import text.format.Underline
import text.format.Uppercase
import text.format.VariableOption as Variable
import android.view.inputmethod.InputConnection as BatchEditConnection
import io.renbeza.client.defaultCurrency
import io.renbeza.client.defaultLocale
import io.renbeza.client.ClientOptions
import io.renbeza.client.Descriptor
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.Privileges
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import app.logging.TaggedLogger
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import app.dispatch.ParseFailureException as FormatException
import remote.AlreadyProcessingException
import remote.MissingBindingException
import remote.NestedFailureException
import app.ipc.RequestInfo as RequestId
import remote.RequestTimeoutException
import app.ipc.Version as ResponseMode
import remote.ServiceException
import client.internal.ClientSupport as TextUtils
import client.internal.Disposable
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.regex.Pattern

/**
 * The kind value selects behaviour. 26 marks the holder of the shared client, which changes
 * toString and getDisposed. 9 makes toString print "Parser". Any other value uses the default
 * toString.
 */
class ClientFactory(@JvmField val kind: Int) : Disposable {

    constructor(view: View, kind: Int) : this(kind) {
        when (kind) {
            4 -> if (Build.VERSION.SDK_INT >= 30) {
                CompatView(view, 3)
            } else {
                ClientFactory(view, 3)
            }
        }
    }

    /**
     * Splits the text on '\n' and builds one Line per content line. Blank lines are skipped, and
     * so are lines whose first non-space characters are "##". The first content line is tried as a
     * base-10 integer. If it parses, it is consumed and becomes the template version; otherwise it
     * is parsed like any other line and the version stays null. For example, "2\nTotal @{amount}"
     * gives version 2 and one Line. The 1-based line number is passed down so that format errors
     * can point at the line.
     */
    fun parse(text: CharSequence, locale: Locale): Template {
        val lines = text.split("\n")
        val parsedLines = LinkedList<Line>()
        val size = lines.size
        var version: Int? = null
        var header = true
        for (index in 0 until size) {
            val lineText: CharSequence = lines[index]
            if (!lineText.isBlank()) {
                // The pattern is anchored at the start and allows leading whitespace, so "  ##
                // note" is skipped but "a ## b" is parsed as text.
                val pattern = Pattern.compile("^\\s*##")
                if (!pattern.matcher(lineText).find()) {
                    // The header flag is cleared at the first content line whether or not that
                    // line parses, so a number on any later line is ordinary text.
                    if (header) {
                        header = false
                        try {
                            version = lineText.trim().toString().toInt(10)
                            continue
                        } catch (e: Exception) {
                            // not a version header, parsed as a regular line below
                        }
                    }
                    // A leading ':' makes the Line's flag false and starts parsing at offset 1,
                    // after that character. lineText has at least one character here because blank
                    // lines were already skipped.
                    val newLine = lineText[0] != ':'
                    val line = Line(newLine)
                    parseGroup(lineText, index + 1, if (newLine) 0 else 1, line, locale)
                    parsedLines.add(line)
                }
            }
        }
        return Template(parsedLines, version, locale)
    }

    /**
     * Returns the held client or creates one under the companion lock. The options lambda is
     * invoked only when no client exists yet. createClient takes the same lock again, which works
     * because JVM monitors are reentrant.
     */
    fun getOrCreateClient(options: () -> ClientOptions): PosImpl {
        synchronized(ClientFactory) {
            var c = client
            if (c == null) {
                c = CLIENT_HOLDER.createClient(options())
            }
            return c
        }
    }

    /**
     * Only CLIENT_HOLDER (kind 26) is ever disposed: while the client it holds is disposed.
     * Dispatchers check it before calling back.
     */
    override fun getDisposed(): Boolean = kind == 26 && client?.clientManager?.disposed == true

    override fun toString(): String {
        return when (kind) {
            9 -> "Parser"
            // For the holder this prints the current client, or "<null>" before one has been
            // created.
            26 -> client?.toString() ?: "<null>"
            else -> super.toString()
        }
    }

    /**
     * Creates the single client and stores it in the companion's client field while holding the
     * companion lock. If a client is already held, it logs the existing one at level 6 and raises
     * a failure with code 100 instead of replacing it. The client is stored before the creation
     * message is logged, so a thread waiting in getOrCreateClient sees it once the lock is
     * released.
     */
    fun createClient(options: ClientOptions): PosImpl {
        synchronized(ClientFactory) {
            val existing = client
            if (existing != null) {
                val message = "Client already created: $existing"
                existing.log.logWith(6, message)
                FailureImpl(code = 100, message = message).raiseFailureException()
            }
            val q0 = PosImpl(options)
            client = q0
            val log: TaggedLogger? = q0.log
            // The descriptor and options are read for the message only when level 4 is enabled on
            // the client's logger.
            if (log != null && log.logger.isEnabled(4)) {
                val descriptor = q0.clientManager.descriptor
                val clientOptions = q0.options
                val logMessage = log.logger.warnWith(
                    "Created Tillwave client: %s -> %s: %s", q0, descriptor, clientOptions.integrator
                )
                if (logMessage != null) {
                    log.withSpan(log.logger.tagName, 4, logMessage)
                } else if (logMessage != null) {
                    log.logAt(4, logMessage, log.logger.tagName)
                }
            }
            return q0
        }
    }

    companion object {

        @JvmField
        var instance: ClientFactory? = null

        /**
         * The shared client. It is written only by createClient, which first checks that it is
         * null, and it is read by toString, getDisposed and getOrCreateClient.
         */
        @JvmField
        var client: PosImpl? = null

        /**
         * Every client creation goes through this instance, whichever getOrCreateClient is called.
         */
        @JvmField
        val CLIENT_HOLDER = ClientFactory(26)

        /** The shared client, created through CLIENT_HOLDER when none is held. */
        fun getOrCreateClient(options: () -> ClientOptions): PosImpl = CLIENT_HOLDER.getOrCreateClient(options)

        /**
         * Builds a description of a processed request from a fixed array of its fields; the first
         * slot is always null. The last argument to describe is true only when the state is final
         * and not SUCCEEDED.
         */
        @JvmStatic
        fun formatProcessed(h0: PosRequestState): String {
            val state = h0.state
            return Describe.describe(
                h0,
                "Processed",
                arrayOf<Any?>(
                    null,
                    h0.requestCode,
                    h0.requestId,
                    h0.retries,
                    state,
                    h0.duration,
                    h0.waitStats,
                    h0.execStats
                ),
                state.final && h0.state != RequestState.SUCCEEDED
            )
        }

        /**
         * Takes its identity info from the parent's owner when the request has a parent, and
         * otherwise from its own info. The type is passed as null when it equals the name. The
         * details flag is true when the request ended in a final state other than SUCCEEDED, or
         * when it has no creation state. The tag is included only in that case, and the same flag
         * goes to describe.
         */
        @JvmStatic
        fun formatRequest(c0: ActivationProxy): String {
            val info = c0.parent?.owner ?: c0.info
            val oldType = info.posType
            val name = info.name
            val newType = if (oldType == name) null else oldType
            val details = c0.state.final && c0.state != RequestState.SUCCEEDED || c0.creationState == null
            val text = if (details) c0.tag else null
            return Describe.describe(
                c0,
                "Request",
                arrayOf<Any?>(
                    c0.requestCode,
                    newType,
                    c0.callbackCode,
                    name,
                    c0.created,
                    c0.processed,
                    c0.duration,
                    c0.state,
                    c0.creationState,
                    c0.lastState,
                    c0.abortAttempted,
                    c0.config.code,
                    text,
                    c0.callbacks,
                    c0.completedState,
                    c0.pendingState
                ),
                details
            )
        }

        /**
         * Parses text from index into parent.items and returns where it stopped: the index of the
         * closing ')' for a nested group, or text.length for a Line. Plain characters collect in
         * pendingText and become one TextElement whenever a markup element starts or the group
         * ends. '@' followed by '(', '[', '{' or '<' opens a nested group, a block, a field or a
         * text element respectively. start is the line number and is used only in error messages.
         */
        @JvmStatic
        fun parseGroup(text: CharSequence, start: Int, index: Int, parent: Group, locale: Locale): Int {
            val children = parent.items
            val end = text.length
            var i = index
            var endGroup: Int? = null
            val pendingText = StringBuilder()

            // Flushes the collected literal text into one TextElement and clears the builder. It
            // does nothing when the builder is empty, so no empty text elements are added.
            val finishText = {
                if (pendingText.isNotEmpty()) {
                    children.add(TextElement(pendingText.toString()))
                    pendingText.setLength(0)
                }
            }

            // Records where the group ended. A non-null endGroup is what tells the check after the
            // loop that the close was found.
            val finishGroup = {
                finishText()
                endGroup = i
            }

            while (i < end) {
                // Escapes such as "#[...]" are copied literally into pendingText. "#(" is not an
                // escape here because '(' is this level's own opener. The returned index may equal
                // end.
                i = skipEscapes(text, start, i, '(', null, pendingText)
                if (i >= end) {
                    break
                }
                val c1 = text[i]
                // c2 is null at the last character, so a trailing '@' falls to the literal branch.
                val c2 = if (i + 1 < end) text[i + 1] else null
                when {
                    c1 == '@' -> when (c2) {
                        '(' -> {
                            finishText()
                            val group2 = Group(emptyList())
                            // The recursive call returns the index of the nested group's ')', and
                            // the i++ at the bottom of the loop moves past it.
                            i = parseGroup(text, start, i + 2, group2, locale)
                            val items = group2.items
                            // Sometimes unwraps one level of nesting. When the nested group holds
                            // exactly one item and that item is itself a Group, the inner group is
                            // added instead of the wrapper. This happens if the wrapper has no
                            // options, or if it has at least one option whose isNegated is false;
                            // otherwise the wrapper is kept. For example, "@(@(x|bold))" adds the
                            // inner group with its bold option. A nested group with no items is
                            // not added at all, and its options go with it.
                            val size = items.size
                            when {
                                size == 1 -> {
                                    val parsed = group2.optionsByName.run {
                                        if (isEmpty()) {
                                            items[0] as? Group
                                        } else {
                                            val unique = values.find { !it.isNegated } != null
                                            if (unique) items[0] as? Group else null
                                        }
                                    }
                                    children += parsed ?: group2
                                }

                                size > 1 -> children += group2
                            }
                        }

                        '[' -> {
                            // Parses "@[name]" or "@[label:value]", optionally followed by
                            // "|trait" parts, into a Block. A group may hold only one block, and a
                            // second one throws "duplicate block". For example,
                            // "@[total:sum|bold]" sets the name to "total" and the value to "sum",
                            // then adds the bold trait.
                            val i1 = i + 2
                            var j = i1
                            val end1 = text.length
                            var endBlock: String? = null
                            var label: String? = null
                            val pendingLabel = StringBuilder()
                            val block = Block(null)
                            val existingBlock = children.find { it is Block }
                            if (existingBlock != null) {
                                throw FormatException("duplicate block", text, start, i1, existingBlock, null)
                            }
                            children.push(block)
                            // Takes effect only once, at the first '|' or ']'. The text before the
                            // first ':' becomes the name and the text after it the value. With no
                            // ':', the whole text is the name and the value stays null.
                            // Afterwards, a non-null endBlock also serves as the closed marker.
                            val finishBlock = {
                                if (endBlock == null) {
                                    val content = pendingLabel.toString()
                                    pendingLabel.setLength(0)
                                    block.name = label ?: content
                                    block.value = if (label != null) content else null
                                    endBlock = content
                                }
                            }
                            while (j < end1) {
                                j = skipEscapes(text, start, j, '[', block, pendingLabel)
                                if (j >= end1) {
                                    break
                                }
                                when (text[j]) {
                                    ':' -> {
                                        // Only the first ':' splits label from value; later ':'
                                        // characters are not added to either part.
                                        if (label == null) {
                                            label = pendingLabel.toString()
                                            pendingLabel.setLength(0)
                                        }
                                    }

                                    ']' -> {
                                        finishBlock()
                                        break
                                    }

                                    '|' -> {
                                        finishBlock()
                                        // After a trait, j points one before the '|' or ']' that
                                        // ended it, so the j++ below lands on that character. This
                                        // loop then either parses the next trait or closes the
                                        // block, and finishBlock is a no-op from then on.
                                        j = parseTrait(text, start, j + 1, ']', block, locale)
                                    }

                                    else -> pendingLabel.append(text[j])
                                }
                                j++
                            }
                            // endBlock is still null only when neither '|' nor ']' was reached
                            // before the text ended.
                            if (endBlock == null) {
                                throw FormatException("missing block close", text, start, i1, block, null, ']', '|')
                            }
                            // i is left on the ']', and the i++ at the bottom of the outer loop
                            // steps past it.
                            i = j
                        }

                        '{' -> {
                            // Follows the same scheme as the block branch, but produces a
                            // FieldElement, flushes pending text first, closes on '}' and allows
                            // any number of fields per group. For example, "@{amount|padstart=07}"
                            // gives a field named "amount" with a PadStart trait.
                            finishText()
                            val i1 = i + 2
                            var j = i1
                            val end1 = text.length
                            var endBlock: String? = null
                            var label: String? = null
                            val pendingLabel = StringBuilder()
                            val block = FieldElement(null, false)
                            children.add(block)
                            val finishField = {
                                if (endBlock == null) {
                                    val content = pendingLabel.toString()
                                    pendingLabel.setLength(0)
                                    block.name = label ?: content
                                    block.value = if (label != null) content else null
                                    endBlock = content
                                }
                            }
                            while (j < end1) {
                                j = skipEscapes(text, start, j, '{', block, pendingLabel)
                                if (j >= end1) {
                                    break
                                }
                                when (text[j]) {
                                    ':' -> {
                                        if (label == null) {
                                            label = pendingLabel.toString()
                                            pendingLabel.setLength(0)
                                        }
                                    }

                                    '}' -> {
                                        // As in the block branch, the first ':' splits name and
                                        // value, and the first '}' or '|' fixes them.
                                        finishField()
                                        break
                                    }

                                    '|' -> {
                                        finishField()
                                        j = parseTrait(text, start, j + 1, '}', block, locale)
                                    }

                                    else -> pendingLabel.append(text[j])
                                }
                                j++
                            }
                            // The field is already in children when this throws, but the exception
                            // abandons the whole parse.
                            if (endBlock == null) {
                                throw FormatException("missing field close", text, start, i1, block, null, '}', '|')
                            }
                            i = j
                        }

                        '<' -> {
                            // Produces a TextElement whose text is everything up to the first '|'
                            // or '>'. There is no ':' split here, so "@<a:b>" yields the text
                            // "a:b". Traits may follow, as in "@<Total|uppercase>".
                            finishText()
                            val i1 = i + 2
                            var j = i1
                            val end1 = text.length
                            var label: String? = null
                            val pendingLabel = StringBuilder()
                            val block = TextElement(null)
                            children.add(block)
                            val finishLabel = {
                                if (label == null) {
                                    label = pendingLabel.toString()
                                    block.text = label
                                    pendingLabel.setLength(0)
                                }
                            }
                            while (j < end1) {
                                j = skipEscapes(text, start, j, '<', block, pendingLabel)
                                if (j >= end1) {
                                    break
                                }
                                when (text[j]) {
                                    '>' -> {
                                        finishLabel()
                                        break
                                    }

                                    '|' -> {
                                        finishLabel()
                                        j = parseTrait(text, start, j + 1, '>', block, locale)
                                    }

                                    else -> pendingLabel.append(text[j])
                                }
                                j++
                            }
                            // label stays null only when neither '>' nor '|' was reached before
                            // the text ended.
                            if (label == null) {
                                throw FormatException("missing text close", text, start, i1, block, null, '>', '|')
                            }
                            i = j
                        }

                        else -> {
                            // '@' followed by any other character is kept literally, and the
                            // following character is handled in the next iteration.
                            pendingText.append(c1)
                        }
                    }

                    ')' == c1 -> {
                        // Inside a nested group, ')' ends the group. At Line level no group is
                        // open, so ')' is plain text.
                        if (parent !is Line) {
                            finishGroup()
                            break
                        }
                        pendingText.append(c1)
                    }

                    '|' == c1 && parent !is Line -> {
                        // In a group, '|' starts the group's traits, as in "@(abc|bold)", and the
                        // text collected so far is flushed first. In a Line, '|' is plain text.
                        // parseTrait leaves i just before the next '|' or ')', so the loop
                        // continues from there.
                        finishGroup()
                        i = parseTrait(text, start, i + 1, ')', parent, locale)
                    }

                    else -> pendingText.append(c1)
                }
                i++
            }
            // A Line may simply run out of text, so only nested groups require a ')'. The error
            // points at the group's starting index.
            if (endGroup == null) {
                if (parent !is Line) {
                    throw FormatException("missing group close", text, start, index, parent, null, ')', '|')
                }
                finishText()
            }
            return i
        }

        // Skips a "#x...y" escape, copying its content into the builder; returns the index after it
        @JvmStatic
        fun skipEscapes(
            text: CharSequence,
            line: Int,
            index: Int,
            open: Char,
            element: Element?,
            builder: StringBuilder,
        ): Int {
            val length = text.length
            // At least four characters must remain from index, as in "#[x]"; a shorter tail is
            // left as plain text for the caller.
            if (index + 4 <= length && text[index] == '#') {
                var i = index + 1
                val escape = text[i]
                // An escape that uses the caller's own opener is not an escape, so inside a block
                // "#[" is left for the caller. Any other character after '#' also leaves the index
                // unchanged.
                val close: Char? = if (escape != open) {
                    when (escape) {
                        '[' -> ']'
                        '(' -> ')'
                        '{' -> '}'
                        '<' -> '>'
                        else -> null
                    }
                } else {
                    null
                }
                // For example, at index 0 of "#[a|b]x" with open '(', the characters "a|b" go into
                // builder and 6, the index of 'x', is returned. Nested openers are not counted, so
                // the first matching closer ends the escape.
                if (close != null) {
                    while (i + 1 < length) {
                        val next = i + 1
                        val c = text[next]
                        if (c == close) {
                            return i + 2
                        }
                        builder.append(c)
                        i = next
                    }
                    // Running off the end without the closer throws, naming both the escape
                    // character and the closer it expected.
                    throw FormatException("dangling #$escape escape, missing $close", text, line, index, element, null)
                }
            }
            return index
        }

        /**
         * Reads one trait from index up to the next '|' or the given close character and stores it
         * in the element's options. It returns the index just before that stopping character, so
         * the caller's own increment lands on it. The first '=' splits name from value, and later
         * '=' characters stay in the value, so "default=a=b" gives name "default" and value "a=b".
         * Text with no '=' becomes a name with a null value, as with "bold".
         */
        @JvmStatic
        fun parseTrait(text: CharSequence, line: Int, index: Int, close: Char, element: Element, locale: Locale): Int {
            val length = text.length
            val builder = StringBuilder()
            // The element type decides which opener cannot be escaped and which word appears in
            // error messages.
            val (kind, open) = when (element) {
                is TextElement -> "text" to '<'
                is FieldElement -> "field" to '{'
                is Group -> "group" to '('
                else -> "block" to '['
            }
            var i = index
            var name: String? = null
            var closed = false
            while (i < length) {
                i = skipEscapes(text, line, i, open, element, builder)
                if (i >= length) {
                    break
                }
                val c = text[i]
                if (c == '=') {
                    if (name == null) {
                        name = builder.toString()
                        builder.setLength(0)
                    } else {
                        builder.append(c)
                    }
                } else {
                    if (c == '|' || c == close) {
                        closed = true
                        break
                    }
                    builder.append(c)
                }
                i++
            }
            // closed is still false only when the text ended before any '|' or close character.
            if (!closed) {
                throw FormatException("missing $kind/trait close", text, line, index, element, null, close, '|')
            }
            // A FormatException from createTrait passes through unchanged. Any other exception,
            // such as a bad padstart number, is wrapped with this position and kept as the cause.
            val trait = try {
                if (name == null) createTrait(builder.toString(), null, locale) else createTrait(name, builder.toString(), locale)
            } catch (e: FormatException) {
                throw e
            } catch (e: Exception) {
                val failure = FormatException("illegal $kind trait value: $e", text, line, index, element, null)
                failure.initCause(e)
                throw failure
            }
            // createTrait returns null when a trait that needs a value was written without '=', as
            // in "var".
            if (trait == null) {
                throw FormatException("missing $kind trait value", text, line, index, element, null, '=')
            }
            // Traits are keyed by label, so repeating one on the same element throws. put has
            // already stored the new trait by the time the error is raised.
            val existing = element.optionsByName.put(trait.label, trait)
            if (existing != null) {
                throw FormatException("duplicate $kind trait: $trait == $existing", text, line, index, element, trait)
            }
            // Steps back one so that the caller's increment lands on the '|' or close character
            // that ended the trait.
            return if (closed) i - 1 else i
        }

        /**
         * Maps a trait name to a trait object. The name is lowercased with Locale.US, so matching
         * ignores case and does not depend on the default locale's casing rules. Flag-like names
         * return shared constants and ignore any value. Names that need a value return null
         * without one. "left" and "right" are swapped when the locale is right-to-left. Any name
         * not listed becomes a CustomTrait with its name and value, so an unknown name never
         * throws.
         */
        @JvmStatic
        fun createTrait(name: String, value: String?, locale: Locale): Trait? {
            when (name.lowercase(Locale.US)) {
                "centre" -> return Appearance.CENTRE
                "exclude" -> return if (value != null) Exclude(TextUtils.parseBinding(value)) else null
                "italic" -> return Italic.ITALIC
                "locale" -> return if (value != null) LocaleTrait(value) else null
                "underline" -> return if (value != null) Underline(value) else null
                "padend" -> return if (value != null) PadEnd(value) else null
                "remove" -> return if (value != null) Remove(value) else null
                "lowercase" -> return Lowercase.LOWERCASE
                "mandatory" -> return Mandatory.MANDATORY
                "optional" -> return Optional.OPTIONAL
                "var" -> return if (value != null) Variable(value) else null
                "bold" -> return Bold.BOLD
                "fill" -> return Fill.FILL
                "left" -> return if (TextUtils.isRtl(locale)) Appearance.RIGHT else Appearance.LEFT
                "large" -> return Appearance.LARGE
                "merge" -> return Merge.MERGE
                "right" -> return if (TextUtils.isRtl(locale)) Appearance.LEFT else Appearance.RIGHT
                "small" -> return Appearance.SMALL
                "uppercase" -> return Uppercase.UPPERCASE
                "padstart" -> {
                    // The first character is the pad character and the rest is a decimal count, so
                    // "07" gives '0' and 7. An empty value fails at value[0] and is rethrown as an
                    // IllegalArgumentException carrying the value. "x" fails in toInt with
                    // NumberFormatException, which is already an IllegalArgumentException and so
                    // passes through unchanged.
                    if (value != null) {
                        val padding = try {
                            Padding(value[0], value.drop(1).toInt())
                        } catch (e: IllegalArgumentException) {
                            throw e
                        } catch (e: Exception) {
                            throw IllegalArgumentException(value, e)
                        }
                        return PadStart(padding)
                    }
                    return null
                }

                "default" -> return if (value != null) DefaultValue(value) else null
                "include" -> return if (value != null) Include(TextUtils.parseBinding(value)) else null
            }
            return CustomTrait(name, value)
        }

        /**
         * Deletes text around a collapsed cursor so that no emoji span is cut. The range is
         * widened to cover every EmojiSpan it touches and deleted inside a batch edit, returning
         * true. It returns false and deletes nothing when editable is null, a length is negative,
         * there is a selection rather than a cursor, a surrogate pair would be split in code-point
         * mode, or no EmojiSpan lies in the range.
         */
        @JvmStatic
        fun handleDeleteSurroundingText(
            connection: BatchEditConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean,
        ): Boolean {
            if (editable != null && beforeLength >= 0 && afterLength >= 0) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                // -1 means the editable has no selection; equal ends mean a bare cursor, the only
                // case handled.
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    var start: Int
                    var end: Int
                    // In code-point mode the lengths count code points, so a surrogate pair counts
                    // as one and must never be split.
                    if (inCodePoints) {
                        // Walk back over beforeLength code points, -1 on a broken surrogate pair
                        start = -1
                        var remaining = Math.max(beforeLength, 0)
                        val length = editable.length
                        // For example, in "a" followed by one surrogate-pair emoji, with the
                        // cursor at 3 and beforeLength 1: index 2 is a low surrogate and sets
                        // pendingLow, index 1 is its high surrogate, the count drops to 0, and
                        // start becomes 1.
                        if (selectionStart >= 0 && length >= selectionStart && remaining >= 0) {
                            var position = selectionStart
                            var pendingLow = false
                            while (true) {
                                if (remaining == 0) {
                                    start = position
                                    break
                                }
                                position--
                                if (position < 0) {
                                    // Running out of text clamps start to 0 when fewer code points
                                    // exist than were asked for. A low surrogate with no high
                                    // surrogate before it leaves start at -1.
                                    if (!pendingLow) {
                                        start = 0
                                    }
                                    break
                                }
                                val ch = editable[position]
                                if (pendingLow) {
                                    if (!Character.isHighSurrogate(ch)) {
                                        break
                                    }
                                    remaining--
                                    pendingLow = false
                                } else if (!Character.isSurrogate(ch)) {
                                    remaining--
                                } else if (Character.isHighSurrogate(ch)) {
                                    // A high surrogate reached without its low half just after it
                                    // means the range cuts through a pair, so start stays -1.
                                    break
                                } else {
                                    pendingLow = true
                                }
                            }
                        }
                        // Walk forward over afterLength code points, -1 on a broken surrogate pair
                        end = -1
                        var remainingAfter = Math.max(afterLength, 0)
                        val textLength = editable.length
                        if (selectionEnd >= 0 && textLength >= selectionEnd && remainingAfter >= 0) {
                            var position = selectionEnd
                            var pendingHigh = false
                            while (true) {
                                if (remainingAfter == 0) {
                                    end = position
                                    break
                                }
                                // The same clamp applies at the end: end becomes the text length,
                                // unless a high surrogate is still waiting for its low half.
                                if (position >= textLength) {
                                    if (!pendingHigh) {
                                        end = textLength
                                    }
                                    break
                                }
                                val ch = editable[position]
                                if (pendingHigh) {
                                    if (!Character.isLowSurrogate(ch)) {
                                        break
                                    }
                                    remainingAfter--
                                    position++
                                    pendingHigh = false
                                } else if (!Character.isSurrogate(ch)) {
                                    remainingAfter--
                                    position++
                                } else if (Character.isLowSurrogate(ch)) {
                                    // A low surrogate met first belongs to a pair that starts
                                    // before selectionEnd, so end stays -1.
                                    break
                                } else {
                                    position++
                                    pendingHigh = true
                                }
                            }
                        }
                        // A failure in either walk means a pair would be split, so nothing is
                        // deleted.
                        if (start == -1 || end == -1) {
                            return false
                        }
                    } else {
                        // In UTF-16 units the range is simply clamped; with the cursor at 5 and
                        // beforeLength 8, start is 0.
                        start = Math.max(selectionStart - beforeLength, 0)
                        end = Math.min(selectionEnd + afterLength, editable.length)
                    }
                    // Only EmojiSpans decide whether this helper acts. A range without any falls
                    // through to return false.
                    val spans = editable.getSpans(start, end, EmojiSpan::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        // For example, cursor 5 with beforeLength 1 gives the range 4..5, and an
                        // emoji span over 3..5 widens it to 3..5, so the whole emoji is removed.
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            start = Math.min(spanStart, start)
                            end = Math.max(spanEnd, end)
                        }
                        // getSpanStart and getSpanEnd give -1 for a span that is no longer
                        // attached, and these clamps keep the range inside the text.
                        val deleteStart = Math.max(start, 0)
                        val deleteEnd = Math.min(end, editable.length)
                        // The delete runs inside a batch edit on the connection.
                        connection.beginBatchEdit()
                        editable.delete(deleteStart, deleteEnd)
                        connection.endBatchEdit()
                        return true
                    }
                }
            }
            return false
        }

        // Set bits in flags drop the matching values
        @JvmStatic
        fun createDefaultConfig(callbackVersion: ResultHandler?, flags: Int): RequestConfig {
            // For example, flags 6 sets bits 2 and 4, so both the version 3 and the mask 32 become
            // null. callbackVersion is kept unless bit 0x10 is also set.
            val requestVersion = if ((flags and 2) != 0) null else 3
            val requestMask = if ((flags and 4) != 0) null else 32
            val nativeFlags = if ((flags and 0x10) != 0) null else callbackVersion
            return RequestConfig(3, requestVersion, true, null, requestMask, null, nativeFlags, null, 24)
        }

        /**
         * Builds the config with 4 as its first argument and the given privileges and callback
         * version. It takes no flags, so nothing is dropped.
         */
        @JvmStatic
        fun createPrivilegesConfig(
            privileges: Privileges?,
            callbackVersion: ResultHandler?,
        ) = RequestConfig(4, null, true, null, null, privileges, callbackVersion, null, 24)

        /**
         * Has the same shape as the privileges config, but uses 5 as the first argument and passes
         * no privileges.
         */
        @JvmStatic
        fun createTypedConfig(
            callbackVersion: ResultHandler?,
        ) = RequestConfig(5, null, true, null, null, null, callbackVersion, null, 24)

        /**
         * Only bit 1 of flags is read, and it becomes a ModeFlag. Unlike the other builders, the
         * third argument is false and the last one is 72 rather than 24.
         */
        @JvmStatic
        fun createFlagConfig(flags: Int): RequestConfig {
            return RequestConfig(-1, null, false, ModeFlag((flags and 1) != 0), null, null, null, null, 72)
        }

        // Set bits in flags drop the matching values
        @JvmStatic
        fun createRequestConfig(
            async: Boolean,
            requestVersion: Int?,
            callbackVersion: ResponseMode?,
            flags: Int,
        ): RequestConfig {
            // For example, flags 0x22 drops both the given version and the mode and keeps only the
            // value 50. Flags 0 keeps all three.
            val version = if ((flags and 2) != 0) null else requestVersion
            val callbackMask = if ((flags and 4) != 0) null else 50
            val mode = if ((flags and 0x20) != 0) null else callbackVersion
            return RequestConfig(1, version, async, null, callbackMask, null, null, mode, 24)
        }

        /**
         * Bit 1 forces the first value to false regardless of enabled; the second value is always
         * false.
         */
        @JvmStatic
        fun createOptions(flags: Int, enabled: Boolean): StateFlags {
            val value = if ((flags and 1) != 0) false else enabled
            return StateFlags(value, false)
        }

        /**
         * Turns any thrown or passed value into a FailureImpl and stamps the request id and code
         * onto it. Branch order matters because when takes the first matching type. For example,
         * NumberFormatException is an IllegalArgumentException and maps to code 320, and the
         * Throwable branch catches anything not listed. A FailureImpl passed in is returned
         * itself, as is a FailureImpl found at the root of a NestedFailureException's cause chain.
         * Non-throwable values become code 1 with their toString as the message.
         */
        @JvmStatic
        fun toFailure(throwable: Any, state: RequestId?, requestCode: Long?): FailureImpl {
            val result = when (throwable) {
                is FailureImpl -> throwable
                is FailureException -> throwable.failure as FailureImpl
                is NestedFailureException -> {
                    (FailureUtil.rootCause(throwable) as? FailureImpl) ?: FailureImpl(
                        code = 490,
                        tier = if (throwable.remote) Tier.REMOTE else Tier.LOCAL,
                        message = throwable.message,
                        error = throwable,
                    )
                }

                is RequestTimeoutException -> {
                    // Timeouts take their tier from the exception's remote flag, like the nested
                    // and service branches.
                    FailureImpl(
                        code = 600,
                        tier = if (throwable.remote) Tier.REMOTE else Tier.LOCAL,
                        message = throwable.message,
                        error = throwable,
                    )
                }

                is MissingBindingException -> {
                    // MissingBindingException and AlreadyProcessingException share code 470 with
                    // ServiceException but add distinct detailed codes. AlreadyProcessingException
                    // is always REMOTE, whatever the exception reports.
                    FailureImpl(
                        code = 470,
                        detailedCode = 5020,
                        tier = if (throwable.remote) Tier.REMOTE else Tier.LOCAL,
                        message = throwable.message,
                        error = throwable,
                    )
                }

                is AlreadyProcessingException -> {
                    FailureImpl(
                        code = 470,
                        detailedCode = 5030,
                        tier = Tier.REMOTE,
                        message = throwable.message,
                        error = throwable,
                    )
                }

                is ServiceException -> FailureImpl(
                    code = 470,
                    tier = if (throwable.remote) Tier.REMOTE else Tier.LOCAL,
                    message = throwable.message,
                    error = throwable,
                )

                is RemoteException -> {
                    // A RemoteException is always tier REMOTE.
                    FailureImpl(code = 480, tier = Tier.REMOTE, message = throwable.message, error = throwable)
                }

                is IllegalArgumentException -> {
                    FailureImpl(
                        code = 320,
                        detailedCode = 950,
                        tier = Tier.LOCAL,
                        message = throwable.message,
                        error = throwable,
                    )
                }

                is IllegalStateException, is ClassCastException -> {
                    FailureImpl(
                        code = 310,
                        detailedCode = 950,
                        tier = Tier.LOCAL,
                        message = throwable.message,
                        error = throwable,
                    )
                }

                is NullPointerException -> {
                    // Unlike the branches around it, this one passes no message.
                    FailureImpl(code = 310, detailedCode = 950, tier = Tier.LOCAL, error = throwable)
                }

                is Throwable -> {
                    // No tier is passed for other throwables, so FailureImpl's own default
                    // applies.
                    FailureImpl(code = 1, detailedCode = 950, message = throwable.message, error = throwable)
                }

                else -> {
                    FailureImpl(code = 1, message = throwable.toString())
                }
            }
            // These fields are overwritten even when null is passed, including on a FailureImpl
            // the caller handed in.
            result.request = state
            result.requestCode = requestCode
            return result
        }

        @JvmStatic
        fun describeCode(counter: FailureCounter): String {
            // Produces a line such as "owner = 3/5 => buckets": the number of stored timestamps,
            // then pendingCount, then the buckets' own text.
            return "${counter.owner} = ${counter.timestamps.size}/${counter.pendingCount} => ${counter.buckets}"
        }

        /**
         * Writes the batch fields in a fixed order. The third argument to put is true for every
         * field except amount.
         */
        @JvmStatic
        fun writeBatch(writer: FieldWriter, data: Batch): FieldWriter {
            writer.put("date", data.date, true)
            writer.put("batchNumber", data.batchNumber, true)
            writer.put("batchType", data.batchType, true)
            writer.put("currency", data.currency, true)
            writer.put("amount", data.amount, false)
            return writer
        }

        /**
         * The currency is derived from the store's country rather than read from the store.
         * requirePin goes through putNamed with a lambda returning the store.
         */
        @JvmStatic
        fun writeMerchant(writer: FieldWriter, data: Store): FieldWriter {
            writer.put("id", data.id, true)
            writer.put("acquirerStoreId", data.acquirerStoreId, true)
            writer.put("name", data.name, true)
            writer.put("address", data.address, true)
            writer.put("zip", data.zip, true)
            writer.put("city", data.city, true)
            writer.put("timeZone", data.timeZone, true)
            val country = data.country
            writer.put("country", country, true)
            writer.put("currency", country.currency(), false)
            writer.put("phone", data.phone, false)
            writer.put("businessRegistrationNumber", data.businessRegistrationNumber, true)
            FieldWriter.putNamed(writer, "requirePin", data.requirePin) { data }
            return writer
        }

        /**
         * Timing statistics appear only when they hold at least one sample. cancellable is written
         * as true or as null, never as false.
         */
        @JvmStatic
        fun writeRequest(writer: FieldWriter, data: PosRequestState): FieldWriter {
            writer.put("requestId", data.requestId, true)
            writer.put("retries", data.retries, false)
            writer.put("requestCode", data.requestCode, false)
            writer.put("completed", data.completed, true)
            writer.put("duration", data.duration, true)
            writer.put("durationTotal", data.durationTotal, false)
            val waitStats = data.waitStats
            if (waitStats.count > 0) {
                writer.put("waitStats", waitStats, true)
            }
            val execStats = data.execStats
            if (execStats.count > 0) {
                writer.put("execStats", execStats, true)
            }
            val respStats = data.respStats
            if (respStats.count > 0) {
                writer.put("respStats", respStats, true)
            }
            writer.put("state", data.state, true)
            writer.put("action", data.action, true)
            writer.put("cancellable", if (data.cancellable) true else null, false)
            return writer
        }

        /**
         * age() is computed at the moment of writing, so two writes of the same readiness can
         * differ.
         */
        @JvmStatic
        fun writeReadiness(writer: FieldWriter, data: ReadinessImpl): FieldWriter {
            writer.put("ready", data.ready, true)
            writer.put("authenticated", data.authenticated, true)
            writer.put("configured", data.configured, true)
            writer.put("quarantined", data.quarantined, true)
            writer.put("locked", data.locked, true)
            writer.put("created", data.createdDate.value, true)
            writer.put("age", data.age(), true)
            val appInfo = data.appInfo
            writer.put("app", appInfo.app, true)
            writer.put("target", appInfo.target, true)
            return writer
        }

        /**
         * The raw callback id is written, followed by its formatted name. created and recorded are
         * millisecond values wrapped in Date.
         */
        @JvmStatic
        fun writeCallback(writer: FieldWriter, data: CallbackRecord): FieldWriter {
            writer.put("name", data.name, true)
            val id = data.id
            writer.put("callbackId", id, true)
            FieldWriter.putNamed(writer, "callbackIdName", CallbackIds.formatCallbackId(id)) { id }
            writer.put("resumed", data.resumed, true)
            writer.put("created", Date(data.created), true)
            writer.put("recorded", Date(data.recorded), true)
            writer.put("time", data.time, true)
            writer.put("thread", data.thread, true)
            writer.put("throwable", data.throwable, false)
            writer.put("warn", data.warn, true)
            return writer
        }

        /**
         * Reading value on the main-thread Lazy initializes it if that has not happened yet.
         * "final" is written only for immutable stats.
         */
        @JvmStatic
        fun writeStats(writer: FieldWriter, data: CallbackStatsImpl): FieldWriter {
            writer.put("name", data.name, true)
            writer.put("count", data.count, true)
            writer.put("min", data.min, true)
            writer.put("max", data.max, true)
            writer.put("avg", data.avg, true)
            writer.put("sum", data.sum, true)
            writer.put("warn", data.warn, true)
            writer.put("limit", data.limit, true)
            writer.put("threads", data.threadView, true)
            FieldWriter.putNamed(writer, "main", (MainThread.mainHandler as Lazy<*>).value) { data }
            writer.put("requestId", data.request, false)
            writer.put("callbacks", data.entries, false)
            if (data.immutable) {
                writer.put("final", true, true)
            }
            return writer
        }

        @JvmStatic
        fun writeCode(writer: FieldWriter, data: FailureCounter): FieldWriter {
            // snapshot(60L) supplies the two values written as frequencyLastHour and
            // countLastHour; its first component is unused.
            val (_, frequencyLastHour, countLastHour) = data.snapshot(60L)
            writer.put("code", data.owner, true)
            FieldWriter.putNamed(writer, "codeName", FailureCodeNames.failureSet.format(data.owner.code, false)) { data.owner }
            writer.put("count", data.timestamps.size, true)
            writer.put("total", data.pendingCount, true)
            writer.put("created", Date(data.window), true)
            writer.put("recorded", Date(data.lastTime), true)
            writer.put("frequencyLastHour", frequencyLastHour, true)
            writer.put("countLastHour", countLastHour, true)
            writer.put("recordings", data.timestamps.map { Date(it) }, true)
            // Each bucket becomes a child writer holding its detailed code, a name only when the
            // code is not null, and its recordings as Dates.
            writer.put("detailedCodes", data.buckets.map { (code, recordings) ->
                val detail = writer.child()
                detail.put("detailedCode", code, true)
                if (code != null) {
                    FieldWriter.putNamed(
                        detail,
                        "detailedCodeName",
                        FailureCodeNames.formatCode(data.owner.code, code.code, false)
                    ) { code }
                }
                detail.put("recordings", recordings.map { Date(it) }, true)
                detail
            }, true)
            return writer
        }

        /**
         * The descriptor's target is written as its own field next to the descriptor. Only the
         * values of supportedApplicationIds are written.
         */
        @JvmStatic
        fun writeTerminal(writer: FieldWriter, data: CapabilitiesImpl): FieldWriter {
            writer.put("id", data.clientId, true)
            writer.put("compatibility", data.compatibility, true)
            val descriptor = data.descriptor
            writer.put("descriptor", descriptor, true)
            writer.put("target", descriptor.target, true)
            writer.put("acquirer", data.acquirer, true)
            writer.put("paymentServiceProvider", data.paymentServiceProvider, false)
            writer.put("readiness", data.readiness, true)
            writer.put("terminalId", data.terminalId, true)
            writer.put("store", data.store, true)
            writer.put("defaultScheme", data.defaultScheme, true)
            writer.put("defaultCurrency", data.defaultCurrency(), false)
            writer.put("defaultLocale", data.defaultLocale(), false)
            writer.put("cancellationInterval", data.cancellationInterval, true)
            writer.put("supportedActions", data.supportedActions, true)
            writer.put("supportedApplicationIds", data.supportedApplicationIds.values, true)
            writer.put("supportedSchemes", data.supportedSchemes, true)
            writer.put("supportedCurrencies", data.supportedCurrencies, true)
            writer.put("supportedLocales", data.supportedLocales, true)
            writer.put("privileges", data.privileges, true)
            return writer
        }

        /**
         * The id comes from the parent's owner when there is a parent, as in formatRequest.
         */
        @JvmStatic
        fun writeRequestDetails(writer: FieldWriter, data: ActivationProxy): FieldWriter {
            writer.put("id", data.parent?.owner ?: data.info, true)
            writer.put("chunk", data.chunkState, false)
            writer.put("requestCode", data.requestCode, false)
            writer.put("state", data.state, true)
            writer.put("action", data.clientOptions.actionType, true)
            writer.put("created", data.createdDate, true)
            writer.put("subscribed", data.pendingState, false)
            writer.put("activated", data.completedState, false)
            writer.put("processed", data.processedAt, true)
            writer.put("duration", data.duration, false)
            // durationTotal exists only once disposedAt is set, and is disposedAt minus created.
            writer.put("durationTotal", data.disposedAt?.let { it.toLong() - data.created }, false)
            writer.put("durationObtain", data.obtainTime, true)
            writer.put("abortAttempted", data.abortAttemptedAt, false)
            // Falls back to creationState when lastState is null.
            writer.put("synchronizedTime", data.lastState ?: data.creationState, true)
            writer.put("options", data.options, true)
            return writer
        }

        @JvmStatic
        internal fun writeRequestOptions(writer: FieldWriter, data: RequestOptionsImpl): FieldWriter {
            writer.put("requestId", data.requestId, true)
            writer.put("compatibility", data.compatibility, true)
            writer.put("token", data.token, false)
            writer.put("processingUpdates", data.processingUpdates, false)
            writer.put("appLocale", data.appLocale, false)
            writer.put("switchBackTimeout", data.switchBackTimeout, false)
            writer.put("posData", data.posData, false)
            return writer
        }

        @JvmStatic
        fun writeChunkList(writer: FieldWriter, data: ChunkList): FieldWriter {
            // Writes the list before its identifying request fields and chunk.
            writer.put("list", data.items, true)
            writer.put("requestId", data.requestId, true)
            writer.put("requestCode", data.requestCode, true)
            writer.put("chunk", data.chunk, true)
            return writer
        }

        /**
         * When the transaction has no store object, a child writer holding just the store id and
         * acquirer store id is written under "store" instead, so that key is always present.
         */
        @JvmStatic
        fun writeTransaction(writer: FieldWriter, data: Transaction) {
            writer.put("entity", data.entity, true)
            writer.put("date", data.date, true)
            writer.put("acquirer", data.acquirer, true)
            writer.put("posReferenceNumber", data.posReferenceNumber, true)
            writer.put("terminalId", data.terminalId, true)
            writer.put("batchNumber", data.batchNumber, true)
            writer.put("batchType", data.batchType, true)
            writer.put("auditNumber", data.auditNumber, true)
            writer.put("origin", data.origin, true)
            writer.put("requestId", data.requestId, true)
            writer.put("partialPan", data.partialPan, true)
            writer.put("par", data.par, false)
            writer.put("loyaltyToken", data.loyaltyToken, false)
            writer.put("receiptToken", data.receiptToken, false)
            writer.put("cardToken", data.cardToken, false)
            writer.put("cardStored", data.cardStored, false)
            writer.put("surcharge", data.surcharge, false)
            writer.put("scheme", data.scheme, true)
            val store: Any = data.store ?: writer.child().also {
                it.put("id", data.storeId, true)
                it.put("acquirerStoreId", data.acquirerStoreId, true)
            }
            writer.put("store", store, true)
            writer.put("aid", data.aid, true)
            writer.put("amount", data.amount, true)
            writer.put("type", data.type, true)
            writer.put("cvm", data.cvm, true)
            writer.put("state", data.state, true)
            writer.put("posData", data.posData, false)
            writer.put("receipt", data.receipt, false)
            writer.put("diagnosticMessage", data.diagnosticMessage, false)
        }

        @JvmStatic
        fun writeDescriptor(writer: FieldWriter, data: Descriptor) {
            writer.put("sdkVersion", data.sdkVersion, true)
            writer.put("sdkName", data.sdkName, true)
            writer.put("sdk", data.sdk, true)
            writer.put("appPackage", data.appPackage, true)
            writer.put("appId", data.appId, true)
            writer.put("appVersion", data.appVersion, true)
            writer.put("appName", data.appName, true)
            writer.put("app", data.app, true)
            writer.put("origin", data.origin, true)

            // The four api fields are written only for AppDescriptor instances; any other
            // Descriptor stops after origin.
            if (data is AppDescriptor) {
                writer.put("api", data.sdkInt, true)
                writer.put("apiMinimum", data.applicationInfo.minSdkVersion, true)
                writer.put("apiTarget", data.targetSdk, true)
                writer.put("apiRelease", data.isPreview, true)
            }
        }

        @JvmStatic
        fun writeFailure(writer: FieldWriter, data: Failure) {
            writer.put("requestId", data.requestId, true)
            writer.put("requestCode", data.requestCode, false)
            writer.put("callbackId", data.callbackId, false)
            FieldWriter.putNamed(writer, "callbackIdName", CallbackIds.formatCallbackId(data.callbackId)) { data.callbackId }
            writer.put("version", data.version, true)
            val fullVersion = data.fullVersion
            // For example, a version whose string is "3" with fullVersion "3" writes no
            // fullVersion, but "3.1" is written. A null fullVersion differs from any string and is
            // passed to put.
            val showFullVersion = { value: String? -> value != data.version.toString() }
            if (showFullVersion(fullVersion)) {
                writer.put("fullVersion", fullVersion, false)
            }
            writer.put("code", data.code, true)
            FieldWriter.putNamed(writer, "codeName", FailureCodeNames.failureSet.format(data.code, false)) { data.code }
            writer.put("detailedCode", data.detailedCode, true)
            // The detailed code name is formatted against the main code only when isCodeSpecific
            // holds; otherwise null is passed as the code.
            val codeSpecific = FailureCodes.isCodeSpecific(data)
            FieldWriter.putNamed(
                writer,
                "detailedCodeName",
                FailureCodeNames.formatCode(if (codeSpecific) data.code else null, data.detailedCode, false)
            ) { data.detailedCode }
            writer.put("message", data.message, true)
            writer.put("failureMessage", (data as? FailureImpl)?.failureDetail, false)
            writer.put("origin", data.origin, true)
            writer.put("value", data.value, false)
            // unmarshalled is written only when true, and never for failures that are not
            // FailureImpl.
            val unmarshalled = (data as? FailureImpl)?.enabled
            if (unmarshalled == true) {
                writer.put("unmarshalled", unmarshalled, true)
            }
            // A FailureException error goes under "failure" as its inner failure instead of under
            // "error", so it is not written twice.
            writer.put("error", if (data.error !is FailureException) data.error else null, false)
            writer.put("failure", (data.error as? FailureException)?.failure, false)
        }

        /**
         * Uses 2 as the first argument. Bit 2 drops the version 2, and bit 0x20 drops
         * Defaults.responseMode. For example, flags 0x20 keeps version 2 and passes a null
         * callback version.
         */
        @JvmStatic
        fun createCommandConfig(flags: Int): RequestConfig {
            val requestVersion = if ((flags and 2) != 0) null else 2
            val callbackVersion = if ((flags and 0x20) == 0) Defaults.responseMode else null
            return RequestConfig(2, requestVersion, true, null, null, null, null, callbackVersion, 24)
        }
    }
}
