/*
 * STAND-IN for TMDB (api.themoviedb.org/3 and its image host image.tmdb.org/t/p): a small local
 * HTTP server answering, from the data file stubs/tmdb/tmdb.json, the requests the app sends:
 * search (movie, tv, collection, person) with the year and adult filters, details with
 * append_to_response=credits,images, images, recommendations, similar, videos, a tv season and a
 * person's combined credits. Titles and names match when every word of the query is in them,
 * whatever the case and accents. Images are the placeholder PNGs of stubs/tmdb/images, one per
 * kind (poster, backdrop, logo, still), served under each file path the data names. The api_key
 * is not checked: the app has none.
 */
package com.melritix.stubs.tmdb

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

class TmdbServer(dataFile: File, port: Int = 0) : NanoHTTPD("127.0.0.1", port) {

    private val data = JSONObject(dataFile.readText())
    private val imagesDir = File(dataFile.parentFile, "images")
    private val genres = data.getJSONObject("genres")
    private val people = objects(data.getJSONArray("people")).associateBy { it.getInt("id") }
    private val imagePaths = HashSet<String>().also { collectImagePaths(data, it) }

    val url: String get() = "http://127.0.0.1:$listeningPort"
    /** Value for TmdbRepository.apiBase. */
    val apiBase: String get() = "$url/3"
    /** Value for TmdbRepository.imageBase. */
    val imageBase: String get() = "$url/t/p"

    fun startServer(): TmdbServer = apply { start(SOCKET_READ_TIMEOUT, true) }

    override fun useGzipWhenAccepted(r: Response) = false

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri.trim('/').split('/')
        val params = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        if (path.size == 4 && path[0] == "t" && path[1] == "p") return image(path[3])
        val body = if (path.firstOrNull() == "3") api(path.drop(1), params) else null
        return if (body == null) {
            json(Response.Status.NOT_FOUND, """{"success":false,"status_code":34,"status_message":"The resource you requested could not be found."}""")
        } else {
            json(Response.Status.OK, body.toString())
        }
    }

    private fun api(path: List<String>, params: Map<String, String>): JSONObject? {
        if (path.size == 2 && path[0] == "search") return search(path[1], params)
        if (path.size == 3 && path[0] == "person" && path[2] == "combined_credits") {
            return path[1].toIntOrNull()?.let { people[it] }?.let { combinedCredits(it.getInt("id")) }
        }
        val type = path.getOrNull(0) ?: return null
        val entry = path.getOrNull(1)?.toIntOrNull()?.let { find(type, it) } ?: return null
        return when {
            path.size == 2 -> details(type, entry, params["append_to_response"].orEmpty().split(','), params)
            path.size == 3 && path[2] == "images" -> images(entry, params)
            path.size == 3 && (path[2] == "recommendations" || path[2] == "similar") && type != "collection" ->
                page(ids(entry, path[2]).mapNotNull { find(type, it) }.map { summary(type, it) })
            path.size == 3 && path[2] == "videos" -> JSONObject().put("id", entry.getInt("id")).put("results", videos(entry, params))
            path.size == 4 && type == "tv" && path[2] == "season" -> season(entry, path[3].toIntOrNull())
            else -> null
        }
    }

    private fun search(type: String, params: Map<String, String>): JSONObject? {
        val words = words(params["query"].orEmpty())
        if (type == "person") {
            return page(people.values.filter { matches(words, it.getString("name")) }.map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
            })
        }
        val entries = entries(type) ?: return null
        val year = when (type) {
            "movie" -> params["year"] ?: params["primary_release_year"]
            "tv" -> params["first_air_date_year"]
            else -> null
        }?.takeIf { it.isNotBlank() }
        val found = entries.filter { e ->
            matches(words, titleOf(e), e.optString(if (type == "tv") "original_name" else "original_title")) &&
                (params["include_adult"] == "true" || !e.optBoolean("adult")) &&
                (year == null || dateOf(type, e).startsWith(year))
        }
        // Titles that are exactly the query come first, as TMDB ranks them.
        val exact = found.filter { words(titleOf(it)) == words }
        return page((exact + (found - exact.toSet())).map { summary(type, it) })
    }

    private fun details(type: String, e: JSONObject, append: List<String>, params: Map<String, String>): JSONObject {
        val out = summary(type, e).put("genres", JSONArray(e.optJSONArray("genre_ids").ints().map {
            JSONObject().put("id", it).put("name", genres.optString(it.toString()))
        }))
        when (type) {
            "movie" -> out.put("runtime", e.optInt("runtime"))
            "tv" -> {
                val seasons = objects(e.getJSONArray("seasons"))
                out.put("number_of_seasons", seasons.size)
                    .put("number_of_episodes", seasons.sumOf { it.getJSONArray("episodes").length() })
                    .put("created_by", JSONArray(e.optJSONArray("creators").ints().mapNotNull { people[it] }.map { person(it) }))
                    .put("seasons", JSONArray(seasons.map {
                        JSONObject().put("season_number", it.getInt("season_number")).put("episode_count", it.getJSONArray("episodes").length())
                    }))
            }
            "collection" -> out.put("parts", JSONArray(e.optJSONArray("parts").ints().mapNotNull { find("movie", it) }.map { summary("movie", it) }))
        }
        if ("credits" in append) out.put("credits", credits(e))
        if ("images" in append) out.put("images", images(e, params))
        if ("videos" in append) out.put("videos", JSONObject().put("results", videos(e, params)))
        return out
    }

    private fun credits(e: JSONObject) = JSONObject()
        .put("cast", JSONArray(e.optJSONArray("cast").ints().mapNotNull { people[it] }.mapIndexed { i, p -> person(p).put("order", i) }))
        .put("crew", JSONArray(e.optJSONArray("directors").ints().mapNotNull { people[it] }.map { person(it).put("job", "Director").put("department", "Directing") }))

    /** Logos, posters and backdrops, kept to the languages of include_image_language ("null": none). */
    private fun images(e: JSONObject, params: Map<String, String>): JSONObject {
        val langs = params["include_image_language"]?.split(',')?.map { it.trim() }
        fun keep(list: List<JSONObject>) = JSONArray(list.filter { langs == null || it.optString("iso_639_1", "null") in langs })
        val posters = listOfNotNull(e.optString("poster_path").takeIf { it.startsWith("/") }?.let {
            JSONObject().put("file_path", it).put("iso_639_1", "es")
        }) + objects(e.optJSONArray("posters"))
        val backdrops = listOfNotNull(e.optString("backdrop_path").takeIf { it.startsWith("/") }?.let {
            JSONObject().put("file_path", it).put("iso_639_1", JSONObject.NULL)
        })
        return JSONObject().put("id", e.getInt("id"))
            .put("logos", keep(objects(e.optJSONArray("logos"))))
            .put("posters", keep(posters))
            .put("backdrops", keep(backdrops))
    }

    private fun videos(e: JSONObject, params: Map<String, String>): JSONArray {
        val langs = params["include_video_language"]?.split(',')?.map { it.trim() }
        return JSONArray(objects(e.optJSONArray("videos")).filter { langs == null || it.optString("iso_639_1", "null") in langs })
    }

    private fun season(e: JSONObject, number: Int?): JSONObject? {
        val season = objects(e.getJSONArray("seasons")).firstOrNull { it.getInt("season_number") == number } ?: return null
        val episodes = objects(season.getJSONArray("episodes")).map { JSONObject(it.toString()).put("season_number", number) }
        return JSONObject().put("season_number", number).put("episodes", JSONArray(episodes))
    }

    private fun combinedCredits(personId: Int): JSONObject {
        val cast = JSONArray()
        val crew = JSONArray()
        for (type in listOf("movie", "tv")) for (e in entries(type).orEmpty()) {
            if (personId in e.optJSONArray("cast").ints()) cast.put(summary(type, e).put("media_type", type))
            if (personId in e.optJSONArray("directors").ints()) crew.put(summary(type, e).put("media_type", type).put("job", "Director"))
        }
        return JSONObject().put("id", personId).put("cast", cast).put("crew", crew)
    }

    /** The fields a search result carries. */
    private fun summary(type: String, e: JSONObject): JSONObject {
        val out = JSONObject().put("id", e.getInt("id"))
        val keys = when (type) {
            "movie" -> listOf("title", "original_title", "release_date", "adult")
            "tv" -> listOf("name", "original_name", "first_air_date")
            else -> listOf("name")
        } + listOf("overview", "poster_path", "backdrop_path", "vote_average", "genre_ids")
        for (key in keys) if (e.has(key)) out.put(key, e.get(key))
        return out
    }

    private fun image(file: String): Response {
        val png = File(imagesDir, file.substringAfterLast('-').removeSuffix(".png") + ".png")
        if ("/$file" !in imagePaths || !png.isFile) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        return newFixedLengthResponse(Response.Status.OK, "image/png", png.inputStream(), png.length())
    }

    private fun entries(type: String): List<JSONObject>? = data.optJSONArray(type)?.let { objects(it) }

    private fun find(type: String, id: Int) = entries(type)?.firstOrNull { it.getInt("id") == id }

    private fun ids(e: JSONObject, key: String) = e.optJSONArray(key).ints()

    private fun titleOf(e: JSONObject) = e.optString("title").ifEmpty { e.optString("name") }

    private fun dateOf(type: String, e: JSONObject) = e.optString(if (type == "tv") "first_air_date" else "release_date")

    private fun person(p: JSONObject) = JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))

    private fun page(results: List<JSONObject>) = JSONObject().put("page", 1).put("results", JSONArray(results))
        .put("total_pages", 1).put("total_results", results.size)

    private fun json(status: Response.Status, body: String) = newFixedLengthResponse(status, "application/json; charset=utf-8", body)

    private fun collectImagePaths(node: Any?, into: MutableSet<String>) {
        when (node) {
            is JSONObject -> node.keys().forEach { collectImagePaths(node.get(it), into) }
            is JSONArray -> for (i in 0 until node.length()) collectImagePaths(node.get(i), into)
            is String -> if (node.startsWith("/") && node.endsWith(".png")) into += node
        }
    }

    private companion object {
        fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

        fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map { getInt(it) }

        /** Lowercase words without accents or punctuation. */
        fun words(text: String): List<String> =
            Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
                .split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

        fun matches(query: List<String>, vararg names: String): Boolean {
            if (query.isEmpty()) return false
            val all = names.flatMap { words(it) }.toSet()
            return query.all { it in all }
        }
    }
}
