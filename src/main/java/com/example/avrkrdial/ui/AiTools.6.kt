package com.example.avrkrdial.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lowercasing runs first so capitals survive; every other character becomes an underscore rather
 * than being dropped, e.g. "Get Weather!" becomes "get_weather_".
 */
private fun onNameChange(
    nameDelegate: MutableState<String>,
    text: String,
) {
    // snake_case names: lowercase with underscores only
    setName(nameDelegate, text.lowercase().replace(Regex("[^a-z0-9_]"), "_"))
}

private fun onDescriptionChange(
    descriptionDelegate: MutableState<String>,
    text: String,
) {
    setDescription(descriptionDelegate, text)
}

@Composable
private fun FlowRowScope.MethodChips(methodDelegate: MutableState<String>) {
    listOf("GET", "POST", "PUT", "PATCH", "DELETE").forEach { m ->
        FilterChip(
            selected = getMethod(methodDelegate) == m,
            onClick = { setMethod(methodDelegate, m) },
            label = { Text(m) },
        )
    }
}

private fun onUrlChange(
    urlDelegate: MutableState<String>,
    text: String,
) {
    // Trimming on every change means leading and trailing spaces can never be typed.
    setUrl(urlDelegate, text.trim())
}

private fun onTimeoutChange(
    timeoutDelegate: MutableState<String>,
    text: String,
) {
    // Keeps only digits and at most three of them, so "1a2b34" becomes "123" and the largest value
    // is 999; an empty string is allowed.
    setTimeout(timeoutDelegate, text.filter { it.isDigit() }.take(3))
}

private fun toggleReceptionist(receptionistDelegate: MutableState<Boolean>) {
    setReceptionist(receptionistDelegate, !getReceptionist(receptionistDelegate))
}

private fun toggleAssistant(assistantDelegate: MutableState<Boolean>) {
    setAssistant(assistantDelegate, !getAssistant(assistantDelegate))
}

private fun onNoInterruptChange(
    noInterruptDelegate: MutableState<Boolean>,
    value: Boolean,
) {
    setNoInterrupt(noInterruptDelegate, value)
}

private fun replaceHeader(
    headersDelegate: MutableState<List<Header>>,
    index: Int,
    n: Header,
) {
    val copy = getHeaders(headersDelegate).toMutableList()
    // The index must be within the current list, or this throws.
    copy[index] = n
    setHeaders(headersDelegate, copy)
}

private fun onHeaderKeyChange(
    setHeader: (Header) -> Unit,
    h: Header,
    text: String,
) {
    // Keys are trimmed but values are stored as typed, including spaces.
    setHeader(h.copy(key = text.trim()))
}

private fun onHeaderValueChange(
    setHeader: (Header) -> Unit,
    h: Header,
    text: String,
) {
    setHeader(h.copy(value = text))
}

@Composable
private fun headerValueLabel(h: Header) {
    Text(if (h.secret) "Secret" else "Value")
}

private fun onSecretChange(
    setHeader: (Header) -> Unit,
    h: Header,
    secret: Boolean,
) {
    setHeader(
        h.copy(
            secret = secret,
            // Un-flagging a secret clears the masked placeholder.
            value = if (!secret && h.value == "********") "" else h.value,
        ),
    )
}

private fun removeHeader(
    headersDelegate: MutableState<List<Header>>,
    index: Int,
) {
    // Removes by position; an out-of-range index leaves the list unchanged.
    setHeaders(headersDelegate, getHeaders(headersDelegate).filterIndexed { i, _ -> i != index })
}

private fun addHeader(headersDelegate: MutableState<List<Header>>) {
    setHeaders(headersDelegate, getHeaders(headersDelegate) + Header())
}

private fun replaceParam(
    paramsDelegate: MutableState<List<Param>>,
    index: Int,
    n: Param,
) {
    val copy = getParams(paramsDelegate).toMutableList()
    copy[index] = n
    setParams(paramsDelegate, copy)
}

private fun onParamNameChange(
    setParam: (Param) -> Unit,
    p: Param,
    newName: String,
) {
    setParam(p.copy(name = newName.trim()))
}

@Composable
private fun FlowRowScope.ParamChips(
    isPath: Boolean,
    p: Param,
    setParam: (Param) -> Unit,
) {
    listOf("string", "number", "boolean").forEach { ty ->
        FilterChip(
            selected = p.type == ty,
            onClick = { selectParamType(setParam, p, ty) },
            label = { paramTypeLabel(ty) },
        )
    }
    if (isPath) {
        // Path params always show a selected Path chip with a no-op click, so their location
        // cannot be changed here.
        FilterChip(selected = true, onClick = {}, label = { Text("Path") })
    } else {
        listOf(
            "body" to "Body",
            "query" to "Query",
        ).forEach { (v, label) ->
            FilterChip(
                selected = p.where == v,
                onClick = { selectParamWhere(setParam, p, v) },
                label = { paramWhereLabel(label) },
            )
        }
    }
}
