/*
 * Shared typography helpers for the map search controls. The Noto Sans JP family is built from
 * Flutter-bundled assets and handed down through a composition local that has no default. Text
 * sizes are given in dp and converted with Density.toSp, which divides by the font scale, so text
 * keeps the same size at any system font scale. The band offset works out like this: 800dp of
 * height and a 50dp inset give 76.8 − 0.7 = 76.1dp.
 */
package radar

import android.content.res.AssetManager
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import io.flutter.FlutterInjector

/**
 * 地図検索 UI で使う書体。提供されていない場所で参照すると例外になる。
 */
val LocalNotoSansJp = staticCompositionLocalOf<FontFamily> {
    // This runs only when no provider sits above the reader, so a missing provider fails on the
    // first read instead of falling back to a system font.
    error("MapSearchControlsScreen の外で書体を参照している")
}

/**
 * dp の値を現在の Density で sp に変換した文字サイズ。
 */
@Composable
fun Dp.asFixedTextSize(): TextUnit = with(LocalDensity.current) { toSp() }

/**
 * 高さを固定し、行ボックスがはみ出しても制約を超えて描画させる。
 */
internal fun Modifier.lineBoxHeight(heightDp: Dp): Modifier =
    height(heightDp).wrapContentHeight(unbounded = true)

/**
 * Flutter のアセットから Noto Sans JP の Regular と Bold を読み込む。
 */
internal fun loadNotoSansJp(assets: AssetManager): FontFamily {
    // Flutter asset paths are not the paths inside the APK, so the loader supplies the lookup key
    // that the AssetManager is given.
    val loader = FlutterInjector.instance().flutterLoader()
    val regular = Font(
        path = loader.getLookupKeyForAsset("assets/fonts/NotoSansJP-Regular.ttf"),
        assetManager = assets,
        weight = FontWeight.Normal,
    )
    val bold = Font(
        path = loader.getLookupKeyForAsset("assets/fonts/NotoSansJP-Bold.ttf"),
        assetManager = assets,
        weight = FontWeight.Bold,
    )
    // Compose matches text by weight, using the Bold file for FontWeight.Bold and the Regular file
    // for normal text.
    return FontFamily(regular, bold)
}

/**
 * maxHeightDp の 9.6% から topInsetDp の 1.4% を引いた値。
 */
internal fun computeBandOffsetDp(topInsetDp: Dp, maxHeightDp: Dp): Dp =
    (maxHeightDp * 0.096f) - (topInsetDp * 0.014f)
