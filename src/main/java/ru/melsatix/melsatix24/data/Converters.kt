/*
 * Turns the comment list into JSON array text for the comments column and back again; Room calls
 * these because AppDatabase names this class.
 */
package ru.melsatix.melsatix24.data

import androidx.room.TypeConverter
import org.json.JSONArray
import org.json.JSONObject

// Список комментариев <-> строка JSON для колонки comments
class Converters {

    @TypeConverter
    fun fromCommentList(comments: List<CommentEntity>): String {
        val array = JSONArray()
        comments.forEach {
            // An empty list gives the text [].
            array.put(JSONObject().put("author", it.author).put("text", it.text).put("date", it.date))
        }
        return array.toString()
    }

    // NULL в колонке читается как пустой список
    @TypeConverter
    fun toCommentList(value: String?): List<CommentEntity> {
        if (value == null) return emptyList()
        // Malformed text, or an object missing any of the three keys, throws JSONException.
        val array = JSONArray(value)
        return List(array.length()) { i ->
            val c = array.getJSONObject(i)
            CommentEntity(author = c.getString("author"), text = c.getString("text"), date = c.getString("date"))
        }
    }
}
