/*
 * Robolectric tests that render the server's replies as cards and check their texts through the
 * Phone test device. Each card is read as its visible texts joined with " | " in screen order, so
 * a startsWith or endsWith check tests both content and order. The tests then tap named views such
 * as layout_film, text_play and list items, and check what each tap speaks, shows or opens. The
 * last test builds a Card of player lines directly and hands it to DahiActivity.createTopCard.
 */
package me.dahi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import device.Phone;
import device.Step;
import me.dahi.core.engine.StaticVariables;
import me.dahi.core.entities.Card;
import me.dahi.core.entities.Line;

/** The line kinds of replies and searches, the film card, read-aloud, taps, yes/no and ad lines. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardLinesTest {

    private final Phone phone = new Phone();

    @Before
    public void freshProcess() {
        // the app keeps its recognizer in static fields: a new process starts without one
        StaticVariables.recognizer = null;
        StaticVariables.listening = false;
    }

    /** Brings the last bottom card into the list's view. */
    private void scrollToLastCard() {
        // RecycleLayout is the activity's bottom card list; only a bound row can be read, so the
        // last position is scrolled into view and the wait lets the layout run.
        RecyclerView list = ((DahiActivity) phone.activity()).RecycleLayout;
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        phone.waitFor(0.5);
    }

    @Test
    public void everyLineKindOfTheRepliesAndOfTheSearchRendersInItsCard() throws Exception {
        phone.agree();
        phone.allow();

        // picture (map line), titles, descriptions, buttons, read-aloud lines, the ad, separators
        String news = phone.type("haberler").bottomCards.get(1);
        assertTrue(news, news.startsWith("İstanbul'da yeni metro hattı hizmete açıldı | Meteoroloji'den Marmara için yağış uyarısı"
                + " | http://server.example/haber/2 | Yarın öğleden sonra kuvvetli sağanak bekleniyor. | Habere Git | Oku | Reklam | Boğaz'da"));
        // The picture line is drawn as a small_map view inside the list's content.
        assertNotNull(phone.activity().findViewById(R.id.recycle_content).findViewById(R.id.small_map));

        assertTrue(phone.type("piyasalar").bottomCards.get(1).startsWith("Alış | Satış | Değişim | 32,41 | 32,53 | +0,18%"));
        assertTrue(phone.type("dolar kuru ne kadar").topCard.startsWith("Döviz | Alış | Satış | 32,412 | 32,527"));
        // the clock's info param is no input: no edit field above the clock
        String clock = phone.type("saat kaç").topCard;
        // The expected shape is the time, then a number and a word, then one word, with no field
        // text in front of the time.
        assertTrue(clock, clock.matches("\\d\\d:\\d\\d \\| \\d+ \\S+ \\| \\S+"));
        String weather = phone.type("bu hafta hava durumu").bottomCards.get(0);
        assertTrue(weather, weather.startsWith("18° | parçalı bulutlu | En yüksek | 21° | En düşük | 14° | 16° | hafif yağmurlu"));
        assertEquals("picture small_map", phone.type("neredeyim").topCard);

        // the search: header, description, key : value lines with tappable parts, carousel, results with their links
        Step search = phone.type("tarkan kimdir");
        assertTrue(search.bottomCards.toString(), search.bottomCards.get(1).startsWith("Tarkan | Türk şarkıcı | Tarkan Tevetoğlu,"));
        assertTrue(search.bottomCards.get(1), search.bottomCards.get(1).endsWith("| Doğum : | 17 Ekim 1972, | Alzey | , Almanya | Eşi : | Pınar Dilek (ev. 2016) | Türler : | Pop | , Halk"));
        assertTrue(search.bottomCards.get(2), search.bottomCards.get(2).startsWith("Albümler | Yine Sensiz | Ölürüm Sana"));
        // The search results arrive after the first reply, so the test waits and then scrolls to
        // the last card before reading them.
        phone.waitFor(1);
        scrollToLastCard();
        String results = phone.bottomCards().toString();
        assertTrue(results, results.contains("klipleri. | Tarkan - Vikipedi | https://tr.wikipedia.org/wiki/Tarkan | Tarkan Tevetoğlu (d. 17 Ekim 1972, Alzey)"));
    }

    @Test
    public void aFilmLineAsksTheFilmServiceForItsDetailCardAndAFailedRequestSaysSo() throws Exception {
        phone.agree();
        phone.allow();
        Step films = phone.type("vizyondaki filmler");
        assertTrue(films.bottomCards.get(1), films.bottomCards.get(1).startsWith("Kış Uykusu | Yönetmen:Nuri Bilge Ceylan | Tür:Dram | IMDB:8.0 | Reklam | Uzak Yıldızlar (Distant Stars)"));
        // Tapping the film line asks for the detail card, which replaces the top card with the
        // film's text, nearest cinema and show times.
        String detail = phone.tap("layout_film").topCard;
        assertTrue(detail, detail.startsWith("Kış Uykusu | Kapadokya'da küçük bir otel"));
        assertTrue(detail, detail.endsWith("| En Yakın Sinema | Beyoğlu Atlas Sineması | Seanslar | 11:00 | 14:15 | 17:30 | 20:45"));

        phone.type("yakında vizyona girecek filmler");
        // When no detail can be fetched, the top card holds only the failure text.
        assertEquals("Film bilgisi bulunamadı.", phone.tap("layout_film").topCard);
    }

    @Test
    public void readAloudLinesReadAndStopTappedItemsAreSentAsCommandsAndLinksOpenTheWebScreen() throws Exception {
        phone.agree();
        phone.allow();
        assertTrue(phone.type("haberler").bottomCards.get(1).contains("| Reklam |"));
        // text_play reads the line's full text and its label turns to Durdur; tapping it again
        // stops without speech and brings back Oku.
        Step read = phone.tap("text_play");
        assertEquals("Meteoroloji Genel Müdürlüğü, Marmara Bölgesi'nde yarın öğleden sonra kuvvetli sağanak yağış beklendiğini duyurdu.", read.spoken.get(0));
        assertTrue(read.bottomCards.get(1).contains("| Habere Git | Durdur | Reklam |"));
        Step stop = phone.tap("text_play");
        assertTrue(stop.spoken.isEmpty());
        assertTrue(stop.bottomCards.get(1).contains("| Habere Git | Oku | Reklam |"));

        // A title with a link opens the in-app web screen, which the step records as a browser
        // line with the link and its status code.
        Step link = phone.tap("Meteoroloji'den Marmara için yağış uyarısı");
        assertTrue(link.toString(), link.toString().contains("browser: http://server.example/haber/2 (200)"));
        phone.back();

        phone.type("neler yapabilirsin");
        // Tapped items of the capabilities list and of the search carousel are sent as commands;
        // the album tap gets the server's not-yet-known answer.
        assertTrue(phone.tap("saat kaç").spoken.get(0).startsWith("Saat "));
        phone.type("tarkan kimdir");
        assertEquals("Bunu henüz bilmiyorum: yine sensiz", phone.tap("Yine Sensiz").spoken.get(0));

        // a card of read-aloud lines alone: the second one reads too
        Card reads = new Card();
        reads.lines.add(new Line(new JSONObject().put("text", "İkinci haber."), "player"));
        reads.lines.add(new Line(new JSONObject().put("text", "Birinci haber."), "player"));
        ((DahiActivity) phone.activity()).createTopCard(reads);
        phone.waitFor(0.5);
        // The expected speech shows PlayTexts index 1 reading the line that was added first.
        DahiActivity.CurrentHolder.PlayTexts.get(1).performClick();
        assertEquals("İkinci haber.", phone.waitFor(1).spoken.get(0));
    }
}
