// Stand-in for the Firebase Realtime Database client: a working in-memory JSON tree, one per
// database URL, that lives in the app's process (no network). Objects are mapped to and from the
// tree by jackson-databind, honouring @PropertyName. As the service does, a property is read back
// only through its setter (never into a read-only field), lists are kept as children "0", "1", ...,
// empty nodes and nulls are dropped, keys with '.', '#', '$', '[' or ']' are refused, and listeners
// are called on the main thread after the call returns.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode

class FirebaseDatabase private constructor() {

    private var root: ObjectNode = JsonNodeFactory.instance.objectNode()
    private val childListeners = mutableListOf<Pair<List<String>, ChildEventListener>>()
    private var lastPushTime = 0L
    private var pushCounter = 0

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    @Synchronized
    internal fun pushKey(): String {
        lastPushTime = maxOf(lastPushTime, System.currentTimeMillis())
        return "-%012x%06x".format(lastPushTime, pushCounter++)
    }

    @Synchronized
    internal fun snapshot(path: List<String>): DataSnapshot =
        DataSnapshot(path.lastOrNull(), nodeAt(path)?.deepCopy<JsonNode>())

    /** Writes every (path, value) pair at once, then tells the child listeners what changed. */
    @Synchronized
    internal fun write(values: List<Pair<List<String>, Any?>>) {
        val before = childListeners.map { (path, _) -> nodeAt(path)?.deepCopy<JsonNode>() }
        for ((path, value) in values) {
            put(path, value?.let { normalize(mapper.valueToTree(it)) })
        }
        childListeners.forEachIndexed { i, (path, listener) ->
            val old = before[i]
            val new = nodeAt(path)
            for (key in sortedKeys(new)) {
                val was = old?.get(key)
                if (was == new!!.get(key)) continue
                val now = DataSnapshot(key, new.get(key).deepCopy<JsonNode>())
                if (was == null) post { listener.onChildAdded(now, null) } else post { listener.onChildChanged(now, null) }
            }
            for (key in sortedKeys(old)) {
                val gone = DataSnapshot(key, old!!.get(key))
                if (new?.get(key) == null) post { listener.onChildRemoved(gone) }
            }
        }
    }

    @Synchronized
    internal fun addChildListener(path: List<String>, listener: ChildEventListener) {
        childListeners.add(path to listener)
        val node = nodeAt(path)?.deepCopy<JsonNode>()
        for (key in sortedKeys(node)) post { listener.onChildAdded(DataSnapshot(key, node!!.get(key)), null) }
    }

    @Synchronized
    internal fun removeChildListener(path: List<String>, listener: ChildEventListener) {
        childListeners.remove(path to listener)
    }

    private fun nodeAt(path: List<String>): JsonNode? =
        path.fold(root as JsonNode?) { node, key -> node?.get(key) }

    private fun put(path: List<String>, value: JsonNode?) {
        if (path.isEmpty()) {
            root = value as? ObjectNode ?: JsonNodeFactory.instance.objectNode()
            return
        }
        val parents = mutableListOf(root)
        for (key in path.dropLast(1)) {
            val next = parents.last().get(key) as? ObjectNode ?: parents.last().putObject(key)
            parents.add(next)
        }
        if (value == null) parents.last().remove(path.last()) else parents.last().set<JsonNode>(path.last(), value)
        // A parent left with no children no longer exists.
        for (i in parents.indices.reversed().filter { it > 0 }) {
            if (parents[i].isEmpty) parents[i - 1].remove(path[i - 1])
        }
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) { FirebaseDatabase() }

        internal val mapper: ObjectMapper = JsonMapper.builder().disable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS).build()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setAnnotationIntrospector(object : JacksonAnnotationIntrospector() {
                override fun findNameForSerialization(a: Annotated) = renamed(a) ?: super.findNameForSerialization(a)
                override fun findNameForDeserialization(a: Annotated) = renamed(a) ?: super.findNameForDeserialization(a)
                private fun renamed(a: Annotated) =
                    a.getAnnotation(PropertyName::class.java)?.let { com.fasterxml.jackson.databind.PropertyName(it.value) }
            })

        /** Integer keys first in numeric order, then the others in string order, as the service sorts. */
        internal fun sortedKeys(node: JsonNode?): List<String> =
            node?.fieldNames()?.asSequence()?.sortedWith(compareBy({ it.toLongOrNull() == null }, { it.toLongOrNull() }, { it }))
                ?.toList() ?: emptyList()

        /** Lists become children "0", "1", ...; nulls and nodes with no children are dropped. */
        private fun normalize(node: JsonNode): JsonNode? {
            if (!node.isContainerNode) return if (node.isNull) null else node
            val result = JsonNodeFactory.instance.objectNode()
            if (node.isArray) node.forEachIndexed { i, child -> normalize(child)?.let { result.set<JsonNode>("$i", it) } }
            else node.fields().forEach { (key, child) -> normalize(child)?.let { result.set<JsonNode>(key, it) } }
            return if (result.isEmpty) null else result
        }

        internal fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
