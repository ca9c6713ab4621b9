// Stand-in for the Firebase Realtime Database client's snapshot of one node (see FirebaseDatabase.kt).
package com.google.firebase.database

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory

class DataSnapshot internal constructor(val key: String?, private val node: JsonNode?) {

    val children: Iterable<DataSnapshot>
        get() = FirebaseDatabase.sortedKeys(node).map { DataSnapshot(it, node!!.get(it)) }

    val childrenCount: Long
        get() = (node?.size() ?: 0).toLong()

    fun child(path: String): DataSnapshot {
        val segments = path.split('/').filter { it.isNotEmpty() }
        return DataSnapshot(segments.lastOrNull() ?: key, segments.fold(node) { n, s -> n?.get(s) })
    }

    fun hasChild(path: String) = child(path).node != null

    /** Maps the node to [valueType]; null where the node is missing. */
    fun <T> getValue(valueType: Class<T>): T? =
        node?.let { FirebaseDatabase.mapper.treeToValue(asLists(it), valueType) }

    /** Children "0" to "n-1" read back as a list, as the service gives them. */
    private fun asLists(node: JsonNode): JsonNode {
        if (!node.isObject) return node
        val keys = node.fieldNames().asSequence().toList()
        if (keys.isNotEmpty() && keys.indices.all { "$it" in keys }) {
            return JsonNodeFactory.instance.arrayNode().apply { keys.indices.forEach { add(asLists(node.get("$it"))) } }
        }
        return JsonNodeFactory.instance.objectNode().apply { keys.forEach { set<JsonNode>(it, asLists(node.get(it))) } }
    }
}
