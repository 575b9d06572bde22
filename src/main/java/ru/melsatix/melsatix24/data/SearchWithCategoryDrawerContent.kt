/*
 * Builds the content of a categories drawer: a bold header row with a close button, above a lazily
 * built list of category entries. Picking an entry reports it through onSelectCategory and then
 * hides the panel by setting the shared showCategories flag to false. The close button only clears
 * that flag. The caller owns the flag and decides what to show when it changes.
 */
package ru.melsatix.melsatix24.data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SearchWithCategoryDrawerContent(
    categories: List<Category>,
    onSelectCategory: (Category) -> Unit,
    showCategories: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Категории",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // Only clears the flag and reports nothing, so closing the panel can be told apart
            // from choosing a category.
            IconButton(onClick = { showCategories.value = false }) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Закрыть")
            }
        }
        // With an empty categories list, only the header row is shown.
        LazyColumn {
            // selected is fixed at false, so no row is ever highlighted; a click runs the callback
            // first and then closes the drawer.
            items(items = categories) { category ->
                NavigationDrawerItem(
                    label = { Text(category.name) },
                    selected = false,
                    onClick = {
                        onSelectCategory(category)
                        showCategories.value = false
                    },
                )
            }
        }
    }
}
