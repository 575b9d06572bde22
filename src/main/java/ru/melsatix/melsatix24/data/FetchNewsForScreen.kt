/*
 * Forwards to fetchNews and returns its news list unchanged.
 */
package ru.melsatix.melsatix24.data

private suspend fun fetchNewsForScreen(): List<NewsEntity> = fetchNews()
