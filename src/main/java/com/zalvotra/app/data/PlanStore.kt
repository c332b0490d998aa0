/*
 * Keeps TravelPlan records as one JSON array string under a single preferences key. Reads decode
 * that string on every emission of plans. Each write decodes the stored value, changes the list,
 * re-encodes it and stores it inside one edit block, so it builds on the value current at that
 * moment.
 */
package com.zalvotra.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray

internal val PlanHistoryKey = stringPreferencesKey("__tv.hist")

class PlanStore(context: Context) {
    private val context = context.applicationContext
    
    val plans: Flow<List<TravelPlan>> = context.jddDataStore.data.map { preferences ->
        decodePlans(preferences[PlanHistoryKey])
    }

    suspend fun latest(): List<TravelPlan> = plans.first()

    suspend fun save(plan: TravelPlan) {
        context.jddDataStore.edit { preferences ->
            val current = decodePlans(preferences[PlanHistoryKey]).toMutableList()
            // A known id keeps its position; a new plan goes to the front. The take(20) cut then
            // drops from the end, so with 20 stored, adding a new id discards the last one.
            val index = current.indexOfFirst { it.id == plan.id }
            if (index >= 0) {
                current[index] = plan
            } else {
                current.add(0, plan)
            }
            preferences[PlanHistoryKey] = toJsonArray(current.take(20))
        }
    }

    suspend fun delete(id: String) {
         context.jddDataStore.edit { preferences ->
             preferences[PlanHistoryKey] = toJsonArray(decodePlans(preferences[PlanHistoryKey]).filterNot { it.id == id })
         }
    }

    /** 导出：把当前全部记录序列化为 JSON */
    suspend fun rawJson(): String = toJsonArray(plans.first())

    /** 导入合并：把外部 JSON 中的记录并入本地，相同 id 以导入为准，最多保留 20 条。返回导入条数。 */
    suspend fun mergeJson(raw: String): Int {
        val incoming = decodePlans(raw)
        // If nothing decodes, nothing is written.
        if (incoming.isEmpty()) return 0
        context.jddDataStore.edit { preferences ->
            val local = decodePlans(preferences[PlanHistoryKey])
            val incomingIds = incoming.map { it.id }.toHashSet()
            // Imported records come first, then local ones whose ids were not imported. For
            // example, incoming [A, B] and local [B', C] give [A, B, C].
            val merged = incoming + local.filterNot { it.id in incomingIds }
            preferences[PlanHistoryKey] = toJsonArray(merged.take(20))
        }
        // This counts every decoded incoming record, even ones the 20-record cut removed.
        return incoming.size
    }

    /** 导入覆盖：用外部 JSON 中的记录替换本地全部记录，最多保留 20 条。 */
    suspend fun replaceAll(raw: String) {
        context.jddDataStore.edit { preferences ->
            preferences[PlanHistoryKey] = toJsonArray(decodePlans(raw).take(20))
        }
    }

    suspend fun clear() {
        context.jddDataStore.edit { preferences ->
            preferences.remove(PlanHistoryKey)
        }
    }
    
    // Every write and rawJson encode through here.
    internal fun toJsonArray(plans: List<TravelPlan>): String {
        val array = JSONArray()
        plans.forEach { plan -> array.put(plan.toJson()) }
        return array.toString()
    }
}
