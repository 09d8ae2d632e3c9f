/*
 * Shows a list of companions to play with, and a single tic-tac-toe round against a simple
 * rule-based opponent. FunScreen passes the tapped companion to onPlay. GameScreen keeps the board
 * as a nine-character string of '.', 'X' and 'O' in saved state and works out win, draw and finish
 * flags from it on every recomposition. Turns alternate through state: a tap places X and sets
 * thinking, then a LaunchedEffect keyed on thinking waits, places O and clears the flag.
 */
package com.bellelio.demo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun FunScreen(companions: List<Companion>, onPlay: (Companion) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading("Play together", 48)
        Row(Modifier.fillMaxWidth().background(PanelHigh, RoundedCornerShape(20.dp)).padding(17.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Symbol(Glyph.Game, Peach, 33); Column {
                Text("Tic-tac-toe", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text("Get three in a row to win.", color = Muted)
            }
        }
        Text("Choose a companion", modifier = Modifier.padding(top = 5.dp), fontWeight = FontWeight.Bold)
        // With an empty list the forEach below renders nothing, so this message is the only
        // content after the heading.
        if (companions.isEmpty()) Text("No companions are available yet.", color = Muted)
        // Each row's click passes its own companion to onPlay; the trailing "Play" label is
        // decoration, not a separate button.
        companions.forEach { c -> OptionRow(c.name, c.role, { onPlay(c) }, { Text("Play", color = Peach, fontWeight = FontWeight.Bold) }) { Avatar(c, 47) } }
    }
}

@Composable
private fun OptionRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
    leading: @Composable () -> Unit,
) {
    // Clip comes before background and clickable so the fill and press feedback stay inside the
    // rounded corners. Padding comes after clickable so the padded area is tappable too.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Panel).border(1.dp, Line, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(13.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        // The weight lets the text column take the leftover width, which keeps the trailing slot
        // at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(subtitle, color = Muted, fontSize = 12.sp)
        }
        trailing()
    }
}

/**
 * Cell indices into the row-major board string: three rows, three columns and both diagonals.
 */
private val WinningLines = listOf(
    listOf(0, 1, 2),
    listOf(3, 4, 5),
    listOf(6, 7, 8),
    listOf(0, 3, 6),
    listOf(1, 4, 7),
    listOf(2, 5, 8),
    listOf(0, 4, 8),
    listOf(2, 4, 6),
)

/**
 * Returns the first line whose three cells all hold mark, or null; board must have at least nine
 * characters.
 */
private fun winningLine(board: String, mark: Char): List<Int>? = WinningLines.firstOrNull { it.all { i -> board[i] == mark } }

private const val EmptyBoard = "........."

/**
 * Builds a new string with one character swapped, for example place(".........", 4, 'X') gives
 * "....X....".
 */
private fun place(board: String, position: Int, mark: Char): String = board.replaceRange(position, position + 1, mark.toString())

/**
 * Tries each open cell in index order, first for an O win, then for a cell that blocks an X win,
 * then takes the centre, else the lowest open index. With "XX..O....", O has no winning move, and
 * an X at 2 would complete 0,1,2, so it returns 2. open.first() throws on a full board, so callers
 * must leave at least one '.'.
 */
private fun opponentMove(board: String): Int {
    val open = board.indices.filter { board[it] == '.' }
    return open.firstOrNull { winningLine(place(board, it, 'O'), 'O') != null }
        ?: open.firstOrNull { winningLine(place(board, it, 'X'), 'X') != null }
        ?: if (4 in open) 4 else open.first()
}

@Composable
fun GameScreen(companion: Companion, onBack: () -> Unit) {
    // rememberSaveable keeps the board and the thinking flag across configuration changes.
    var board by rememberSaveable { mutableStateOf(EmptyBoard) }
    var thinking by rememberSaveable { mutableStateOf(false) }
    val yourLine = winningLine(board, 'X')
    val companionLine = winningLine(board, 'O')
    // A full board counts as a draw only when neither mark has a line.
    val draw = '.' !in board && yourLine == null && companionLine == null
    val finished = yourLine != null || companionLine != null || draw

    // A change of key restarts the effect. When thinking goes false, the new run does nothing, and
    // a pending delay is cancelled without placing an O.
    LaunchedEffect(thinking) {
        if (thinking) {
            delay(460)
            board = place(board, opponentMove(board), 'O')
            thinking = false
        }
    }

    // The branch order matters: a finished result wins over "thinking", and the empty-board prompt
    // appears only before the first move.
    val reaction = when {
        yourLine != null -> when (companion.id) {
            "kiara" -> "Okay, that was a plot twist. Rematch?"
            "meera" -> "Beautifully played. I missed that last move."
            else -> "You got me! That was a good round."
        }
        companionLine != null -> when (companion.id) {
            "kiara" -> "I’m claiming bragging rights for one round."
            "meera" -> "I found an opening. Shall we try again?"
            else -> "That was close! Want another go?"
        }
        draw -> "A draw! We make a pretty good match."
        thinking -> "Let me think…"
        board == EmptyBoard -> "You’re X. Go ahead and make the first move."
        else -> "Your move."
    }

    Column(Modifier.fillMaxSize()) {
        ScreenBar("Tic-tac-toe", onBack)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(21.dp), verticalArrangement = Arrangement.spacedBy(15.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth().background(Panel, RoundedCornerShape(17.dp)).padding(13.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(companion, 48)
                Column {
                    Text(companion.name, fontWeight = FontWeight.Bold)
                    Text(reaction, color = Muted)
                }
            }
            Column(Modifier.widthIn(max = 350.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                repeat(3) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        repeat(3) { column ->
                            val position = row * 3 + column
                            val value = board[position]
                            // Highlights the cells of the X line if there is one, else the O line;
                            // orEmpty means no highlight while neither exists.
                            val won = (yourLine ?: companionLine).orEmpty().contains(position)
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(if (won) PanelHigh else Panel)
                                    .border(1.dp, if (won) Peach else Line, RoundedCornerShape(16.dp))
                                    .clickable(enabled = value == '.' && !finished && !thinking) {
                                        // Taps are accepted only on an empty cell while the game
                                        // is open and the opponent is idle. thinking is set only
                                        // if X did not just win and a '.' remains, so opponentMove
                                        // always has a cell to choose.
                                        board = place(board, position, 'X')
                                        thinking = winningLine(board, 'X') == null && '.' in board
                                    }
                                    .semantics(mergeDescendants = false) {
                                        // Gives each cell a spoken position and content, for
                                        // example "Row 2, column 3, X".
                                        contentDescription = "Row ${row + 1}, column ${column + 1}, ${if (value == '.') "empty" else value}"
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (value != '.') Text(value.toString(), color = if (value == 'X') Peach else Lilac, fontSize = 46.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            Text(
                when {
                    yourLine != null -> "You won!"
                    companionLine != null -> "${companion.name} wins"
                    draw -> "Draw"
                    thinking -> "${companion.name}’s turn"
                    else -> "Your turn"
                },
                color = Muted,
                fontWeight = FontWeight.Bold,
            )
            // Clearing thinking changes the effect key, which cancels any pending opponent move
            // before the board resets.
            PrimaryButton(if (finished) "Play again" else "Restart round", {
                thinking = false
                board = EmptyBoard
            }, Modifier.fillMaxWidth(), glyph = Glyph.Refresh)
        }
    }
}
