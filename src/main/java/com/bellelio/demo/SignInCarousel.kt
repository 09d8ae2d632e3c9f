/*
 * Shows a sign-in header: a rounded, clipped box whose background is a pager of full-bleed images
 * with captions, advanced automatically by a timer. The slide list sets the page count, the pager
 * content and the indicator dots, so adding a pair extends all three. An effect keyed on the
 * settled page restarts the timer after every settle, whether it came from the timer or a swipe.
 * The app icon and name sit bottom-left over the pager, and the dots bottom-right track the
 * current page.
 */
package com.bellelio.demo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Each pair is a drawable id and its caption, shown in list order. The list must be non-empty,
 * since the timer takes the next index modulo its size.
 */
private val signInSlides = listOf(
    R.drawable.signin_hello to "Hello?",
    R.drawable.signin_hindi to "आप कैसे हो?",
    R.drawable.signin_hinglish to "Sab kuch theek?",
)

@Composable
internal fun SignInCarousel(
    modifier: Modifier = Modifier,
) {
    // The lambda supplies the page count to the remembered pager state.
    val pagerState = rememberPagerState { signInSlides.size }

    // A drag pauses the auto-advance: the timer switches to the next slide only once
    // scrolling has settled at rest, so swiping never gets yanked along by the timer.
    LaunchedEffect(pagerState.settledPage) {
        // The do-while always waits one full 4.5 s period, then keeps waiting in 4.5 s steps while
        // a scroll is in progress. A settle during the wait changes the key, which cancels this
        // run and starts a fresh one.
        do {
            delay(4_500)
        } while (pagerState.isScrollInProgress)
        // With three slides, settled page 2 gives (2 + 1) % 3 = 0, so the carousel wraps to the
        // first slide.
        val next = (pagerState.settledPage + 1) % signInSlides.size
        if (next == 0) {
            pagerState.scrollToPage(next) // jump back to the first slide without animating
        } else {
            // When this animation settles, settledPage changes and the effect relaunches for the
            // next cycle.
            pagerState.animateScrollToPage(next)
        }
    }

    Box(
        modifier = modifier.clip(RoundedCornerShape(27.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // beyondViewportPageCount = 1 keeps one page on each side composed off-screen, so the
        // neighbouring image is ready before a swipe or animation reveals it.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
        ) { page ->
            Box(modifier = Modifier.fillMaxSize()) {
                Image(
                    painter = painterResource(signInSlides[page].first),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // The caption is capped at 55% of the width, so longer text wraps before reaching
                // the right half of the image.
                Text(
                    text = signInSlides[page].second,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 25.dp, top = 39.dp)
                        .fillMaxWidth(0.55f),
                    color = Color(0xFF050505),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp,
                )
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 18.dp, bottom = 21.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.mipmap.ic_felochat),
                contentDescription = null,
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(9.dp)),
            )
            Text(
                text = stringResource(R.string.app_name),
                color = Color(0xFFFFF2EA),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 40.sp,
            )
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 17.dp, bottom = 29.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dots read currentPage, not settledPage, so the highlight moves during a scroll
            // as the closest page changes. The selected dot is a 13 dp pill, and the others are 5
            // dp dots at 48% alpha.
            repeat(signInSlides.size) { index ->
                val selected = pagerState.currentPage == index
                Box(
                    modifier = Modifier
                        .size(
                            width = if (selected) 13.dp else 5.dp,
                            height = 5.dp,
                        )
                        .background(
                            Color.White.copy(alpha = if (selected) 1f else 0.48f),
                            CircleShape,
                        ),
                )
            }
        }
    }
}
