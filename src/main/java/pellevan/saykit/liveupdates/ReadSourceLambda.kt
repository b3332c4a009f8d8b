/*
 * On each call, loads a source with the stored timeout, key and URL and returns readSource's
 * result.
 */
package pellevan.saykit.liveupdates

import okhttp3.HttpUrl

class ReadSourceLambda(
    private val timeout: Long,
    private val key: String,
    private val url: HttpUrl,
) {
    suspend operator fun invoke() = readSource(
        Components.sourceLoader.load(
            timeout,
            key,
            url,
        )
    )
}
