package uz.yt.eimzo.idcard.usertool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static uz.yt.eimzo.idcard.usertool.Fixture.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uz.yt.idcard.applet.dto.FileType;

/** The rules the jobs rest on: PIN format, file size and memory reserve, the card's validity dates. */
class UserToolRulesTest {

    private static final String PIN_RULE = "PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)";

    @TempDir
    File dir;

    /** Letters, too many digits, nothing, other scripts' digits: refused before the card, so no try is spent. */
    @Test
    void pinIsOneToEightAsciiDigits() throws Exception {
        fresh();
        edt(() -> {
            F.tpPanels.setSelectedIndex(1);
            F.pfPIN.setText("12a4");
            F.pfNewPIN.setText("5678");
            F.pfNewPIN2.setText("5678");
        });
        click(F.bChangePIN);
        assertEquals(PIN_RULE, message());
        settle();

        edt(() -> {
            F.pfPIN.setText(PIN);
            F.pfNewPIN.setText("123456789");
            F.pfNewPIN2.setText("123456789");
        });
        click(F.bChangePIN);
        assertEquals("Новый " + PIN_RULE, message());
        settle();

        edt(() -> {
            F.tpPanels.setSelectedIndex(4);
            F.pfPINKeyExchange.setText("");
        });
        click(F.bChooseCert1);
        assertEquals("PIN-код Пользователя должен состоять из цифр длинной от 1 до 8 (включительно)", message());
        settle(); // and no certificate chooser

        listFiles();
        select(FileType.USER_DATA_1);
        edt(() -> F.pfPINFile.setText("\u0661\u0662\u0663\u0664")); // Arabic-Indic 1234
        click(F.bWriteFile);
        assertEquals(PIN_RULE, message());
        settle();

        assertEquals(10, triesLeft());
        assertFalse(exists(FileType.USER_DATA_1));
    }

    /** A file over MAX_FILE_SIZE, or one that would leave less than RESERVED_SIZE free, is not written. */
    @Test
    void fileSizeAndMemoryReserve() throws Exception {
        fresh();
        File big = new File(dir, "big.bin");
        Files.write(big.toPath(), new byte[Application.MAX_FILE_SIZE + 1]);
        listFiles();
        select(FileType.USER_DATA_1);
        edt(() -> F.pfPINFile.setText(PIN));
        click(F.bWriteFile);
        choose(big);
        assertEquals("Размер выбранного файла превышает размер 16256 байт (максимальный размер файла)", message());
        settle();

        leaveFree(Application.RESERVED_SIZE + 999);
        File k = new File(dir, "1000.bin");
        Files.write(k.toPath(), new byte[1000]);
        click(F.bWriteFile);
        choose(k);
        assertEquals("Размер выбранного файла превышает объем доступной памяти с учетом резерва (12288 байт)", message());
        settle();

        assertFalse(exists(FileType.USER_DATA_1));
        assertEquals(Application.RESERVED_SIZE + 999, freeMemory());
    }

    /** Seven bytes each whose hex digits spell yyyyMMddHHmmss in local time: from, then to. */
    @Test
    void validityParsing() throws Exception {
        Date[] d = Application.parseValidity(Hex.decode("20240229235959" + "20341231000000"));
        assertEquals(new GregorianCalendar(2024, 1, 29, 23, 59, 59).getTime(), d[0]);
        assertEquals(new GregorianCalendar(2034, 11, 31, 0, 0, 0).getTime(), d[1]);
        assertThrows(RuntimeException.class, () -> Application.parseValidity(Hex.decode("20240229235959" + "203412310000")));
    }
}
