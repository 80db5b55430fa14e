/*
 * Supplies the Croatian texts for the CAPTURE message identifiers as a standard Java
 * ListResourceBundle, which ResourceBundle.getBundle selects for the hr locale because of the _hr
 * suffix on the class name. The contents table pairs each CAPTURE key with its text, and
 * getContents hands that table to the ListResourceBundle base class. On the first lookup, the base
 * class copies the table into its own map and answers later getString and getObject calls from it.
 * A key not in this table is looked up in the parent bundle chain, and if no bundle has it,
 * ResourceBundle throws MissingResourceException. Nothing here changes after the class is
 * initialized, so one loaded instance can serve every caller.
 */
package oracle.odc.resources.messages;

import java.util.ListResourceBundle;

import oracle.core.ojdl.logging.MessageIdKeyResourceBundle;

/**
 * ResourceBundle finds this class by its package and its name with the locale suffix, and it
 * creates the class by reflection. So the class must stay public and keep the implicit public
 * no-argument constructor, or Croatian lookups will fall back to a less specific bundle.
 * ODCMessageKeys and MessageIdKeyResourceBundle are only implemented here. The class contributes
 * no behavior beyond the table, so every text change belongs in contents.
 */
public class ODCMessages_hr extends ListResourceBundle implements ODCMessageKeys, MessageIdKeyResourceBundle {

    /**
     * ListResourceBundle calls this lazily, when a bundle instance first needs a value or its key
     * set, and then reads the rows into a map. Later edits to the returned array therefore do not
     * reach a bundle that has already loaded.
     */
    @Override
    protected Object[][] getContents() {
        // Returns the same static array on every call rather than building a new one. Every bundle
        // instance reads identical rows, and the cost of loading stays one pass over the table per
        // instance.
        return contents;
    }

    /**
     * Each row must be a two-element array holding a String key and then a non-null value. When
     * the base class loads the table, a null key or null value raises NullPointerException, and a
     * repeated key keeps the value from the later row because each row is put into a map in turn.
     * Row order does not matter for lookup, and the numeric sequence of keys need not be
     * continuous, so 10126 follows 10124. Markers such as {0} are selected by index, not by where
     * they appear in the text. For example, CAPTURE-10131 is written as {1}, then {0}, then {2},
     * so the second argument is printed first. If these texts are formatted with
     * java.text.MessageFormat, a single apostrophe added to a text would start a quoted section,
     * so it would have to be written as two. The ?1 and ?2 tokens in CAPTURE-10028 are not
     * MessageFormat syntax and would pass through unchanged. When editing a text, keep each
     * message's existing markers and their numbers, so the same arguments still land in the right
     * places.
     */
    static final Object[][] contents = {
//@formatter:off
        {"CAPTURE-10000", "Pokreće se dohvaćanje" },
        {"CAPTURE-10001", "Pogreška pri stvaranju serijske stavke" },
        {"CAPTURE-10002", "Pogreška pri spremanju dokumenata"},
        {"CAPTURE-10003", "Pogreška pri stvaranju radnog prostora"},
        {"CAPTURE-10004", "Pogreška pri ažuriranju radnog prostora"},
        {"CAPTURE-10005", "Pogreška pri brisanju radnog prostora"},
        {"CAPTURE-10006", "Pogreška pri učitavanju radnih prostora"},
        {"CAPTURE-10007", "Pogreška pri stvaranju definicije indeksa"},
        {"CAPTURE-10008", "Pogreška pri učitavanju definicija indeksa"},
        {"CAPTURE-10009", "Pogreška pri ažuriranju definicije indeksa"},
        {"CAPTURE-10010", "Pogreška pri brisanju definicije indeksa"},
        {"CAPTURE-10011", "Pogreška pri lociranju objekta dohvaćanja"},
        {"CAPTURE-10012", "Pogreška pri lociranju podređenih objekata dohvaćanja"},
        {"CAPTURE-10013", "Pogreška pri učitavanju objekata dohvaćanja"},
        {"CAPTURE-10014", "Pogreška pri stvaranju serije"},
        {"CAPTURE-10015", "Pogreška pri ažuriranju serije"},
        {"CAPTURE-10016", "Zaključavanje serije više nije valjano"},
        {"CAPTURE-10017", "Pogreška pri brisanju serije"},
        {"CAPTURE-10018", "Pogreška pri traženju serije prema ID-u"},
        {"CAPTURE-10019", "Pogreška pri traženju stavke serije prema ID-u"},
        {"CAPTURE-10020", "Pogreška pri učitavanju serija"},
        {"CAPTURE-10021", "Pogreška pri učitavanju serije prema korisniku i radnoj stanici"},
        {"CAPTURE-10022", "Pogreška pri učitavanju serija prema korisniku"},
        {"CAPTURE-10023", "Pogreška pri učitavanju zaključanih serija prema korisniku"},
        {"CAPTURE-10024", "Pogreška pri učitavanju zaključanih serija prema radnoj stanici"},
        {"CAPTURE-10025", "Pogreška pri učitavanju zaključanih serija prema korisniku i radnoj stanici"},
        {"CAPTURE-10026", "Pogreška pri učitavanju stavki serije"},
        {"CAPTURE-10027", "Pogreška pri brisanju stavke serije"},
        {"CAPTURE-10028", "Seriju je već zaključao korisnik ?1 na radnoj stanici ?2"},
        {"CAPTURE-10029", "Pogreška pri zaključavanju serije"},
        {"CAPTURE-10030", "Navedena serija nije trajna ili ju je izbrisao drugi korisnik."},
        {"CAPTURE-10031", "Pogreška pri otključavanju serije"},
        {"CAPTURE-10032", "Pogreška pri stvaranju naziva serije"},
        {"CAPTURE-10033", "Pogreška pri stvaranju dokumenta"},
        {"CAPTURE-10034", "Pogreška pri stvaranju povratnog polja baze podataka"},
        {"CAPTURE-10035", "Pogreška pri stvaranju polja za pretraživanje baze podataka"},
        {"CAPTURE-10036", "Pogreška pri stvaranju profila za pretraživanje baze podataka"},
        {"CAPTURE-10037", "Pogreška pri učitavanju dokumenata"},
        {"CAPTURE-10038", "Pogreška pri brisanju dokumenta"},
        {"CAPTURE-10039", "Pogreška pri učitavanju dokumenata"},
        {"CAPTURE-10040", "Pogreška pri povezivanju stavke s dokumentom"},
        {"CAPTURE-10041", "Pogreška pri prekidu veze između stavke i dokumenta"},
        {"CAPTURE-10042", "Pogreška pri lociranju izvora podataka"},
        {"CAPTURE-10043", "Pogreška pri generiranju ID-a serije"},
        {"CAPTURE-10044", "Pogreška pri stvaranju zapisa zapisnika"},
        {"CAPTURE-10045", "Pogreška pri ažuriranju objekta dohvaćanja"},
        {"CAPTURE-10046", "Pogreška pri spremanju profila za pretraživanje baze podataka"},
        {"CAPTURE-10047", "Pogreška pri brisanju podređenih entiteta objekta"},
        {"CAPTURE-10048", "Pogreška pri brisanju entiteta objekta dohvaćanja"},
        {"CAPTURE-10049", "Pogreška pri učitavanju profila za pretraživanje"},
        {"CAPTURE-10050", "Pogreška pri učitavanju profila za pretraživanje"},
        {"CAPTURE-10051", "Pogreška pri brisanju profila za pretraživanje"},
        {"CAPTURE-10052", "Pogreška pri učitavanju polja za pretraživanje"},
        {"CAPTURE-10053", "Pogreška pri učitavanju polja povrata"},
        {"CAPTURE-10054", "Pogreška pri brisanju polja povrata"},
        {"CAPTURE-10055", "Pogreška pri brisanju polja za pretraživanje"},
        {"CAPTURE-10056", "Pogreška pri spremanju polja za pretraživanje"},
        {"CAPTURE-10057", "Pogreška pri spremanju polja povrata"},
        {"CAPTURE-10058", "Pogreška pri učitavanju shema baze podataka"},
        {"CAPTURE-10059", "Pogreška pri učitavanju polja tablice baze podataka"},
        {"CAPTURE-10060", "Pogreška pri učitavanju tablice baze podataka"},
        {"CAPTURE-10061", "Pogreška pri izvršavanju traženja baze podataka"},
        {"CAPTURE-10062", "Pogreška pri spremanju dokumenta"},
        {"CAPTURE-10063", "Pogreška pri testiranju zaključavanja"},
        {"CAPTURE-10064", "Pogreška pri stvaranju profila ekstenzije"},
        {"CAPTURE-10065", "Pogreška pri učitavanju profila ekstenzije"},
        {"CAPTURE-10066", "Pogreška pri ažuriranju profila ekstenzije"},
        {"CAPTURE-10067", "Pogreška pri brisanju profila ekstenzije"},
        {"CAPTURE-10068", "Pogreška pri traženju profila ekstenzije"},
        {"CAPTURE-10069", "Pogreška pri dohvaćanju broja serije"},
        {"CAPTURE-10070", "Pogreška pri zahtjevu za informacije o sesiji"},
        {"CAPTURE-10071", "Pogreška pri premještanju stranica dokumenta"},
        {"CAPTURE-10072", "Pogreška pri razdjeli dokumenta"},
        {"CAPTURE-10073", "Pogreška pri brisanju stranica dokumenta"},
        {"CAPTURE-10074", "Pogreška pri stvaranju dokumenata"},
        {"CAPTURE-10075", "Pogreška pri brisanju dokumenata"},
        {"CAPTURE-10076", "Pogreška pri umetanju u dokumente"},
        {"CAPTURE-10077", "Pogreška pri pretraživanju baze podataka"},
        {"CAPTURE-10078", "Pogreška pri stvaranju entiteta paketa"},
        {"CAPTURE-10079", "Pogreška pri učitavanju instaliranih paketa"},
        {"CAPTURE-10080", "Pogreška pri učitavanju instaliranih paketa prema nazivu i verziji"},
        {"CAPTURE-10081", "Pogreška pri brisanju paketa"},
        {"CAPTURE-10082", "Pogreška pri ažuriranju paketa"},
        {"CAPTURE-10083", "Pogreška tijekom traženja paketa"},
        {"CAPTURE-10084", "Pogreška pri traženju paketa prema nazivu sučelja"},
        {"CAPTURE-10085", "Pogreška pri skeniranju paketa"},
        {"CAPTURE-10086", "Pogreška pri stvaranju skripte"},
        {"CAPTURE-10087", "Pogreška pri učitavanju skripti za proizvod"},
        {"CAPTURE-10088", "Pogreška pri ažuriranju skripte"},
        {"CAPTURE-10089", "Pogreška pri brisanju skripte"},
        {"CAPTURE-10090", "Pogreška pri učitavanju skripte"},
        {"CAPTURE-10091", "Pogreška pri učitavanju izvora popisa za odabir"},
        {"CAPTURE-10092", "Pogreška pri učitavanju profila veze popisa za odabir"},
        {"CAPTURE-10093", "Pogreška pri ažuriranju izvora popisa za odabir"},
        {"CAPTURE-10094", "Pogreška pri stvaranju izvora popisa za odabir"},
        {"CAPTURE-10095", "Pogreška pri brisanju izvora popisa za odabir"},
        {"CAPTURE-10096", "Pogreška pri učitavanju upravljačkih programa popisa za odabir"},
        {"CAPTURE-10097", "Pogreška pri traženju izvora popisa za odabir"},
        {"CAPTURE-10098", "Pogreška pri učitavanju popisa za odabir"},
        {"CAPTURE-10099", "Pogreška pri stvaranju popisa za odabir"},
        {"CAPTURE-10100", "Pogreška pri ažuriranju popisa za odabir"},
        {"CAPTURE-10101", "Pogreška pri brisanju popisa za odabir"},
        {"CAPTURE-10102", "Pogreška pri stvaranju stavke popisa za odabir"},
        {"CAPTURE-10103", "Pogreška pri učitavanju stavki popisa za odabir"},
        {"CAPTURE-10104", "Pogreška pri ažuriranju stavki popisa za odabir"},
        {"CAPTURE-10105", "Pogreška pri brisanju stavke popisa za odabir"},
        {"CAPTURE-10106", "Pogreška pri stvaranju profila veze popisa za odabir"},
        {"CAPTURE-10107", "Pogreška pri učitavanju veza profila popisa za odabir"},
        {"CAPTURE-10108", "Pogreška pri ažuriranju profila veze popisa za odabir"},
        {"CAPTURE-10109", "Pogreška pri brisanju profila veze popisa za odabir"},
        {"CAPTURE-10110", "Pogreška pri brisanju veza profila"},
        {"CAPTURE-10111", "Pogreška pri povezivanju stavke s popisom"},
        {"CAPTURE-10112", "Pogreška pri prekidu veze između stavke i popisa"},
        {"CAPTURE-10113", "Pogreška pri traženju veze za stavku"},
        {"CAPTURE-10114", "Pogreška pri stvaranju profila spremanja"},
        {"CAPTURE-10115", "Pogreška pri učitavanju profila spremanja"},
        {"CAPTURE-10116", "Pogreška pri ažuriranju profila spremanja"},
        {"CAPTURE-10117", "Pogreška pri brisanju profila spremanja"},
        {"CAPTURE-10118", "Pogreška pri brisanju statusa serije za radni prostor"},
        {"CAPTURE-10119", "Pogreška pri brisanju definicija indeksa za radni prostor"},
        {"CAPTURE-10120", "Pogreška pri brisanju statusa serije iz radnog prostora"},
        {"CAPTURE-10121", "Došlo je do JMS pogreške"},
        {"CAPTURE-10122", "Pogreška pri stvaranju profila spremanja"},
        {"CAPTURE-10123", "Učitavanje vrsti dokumenta nije uspjelo"},
        {"CAPTURE-10124", "Konfiguracija upravljačkog programa spremanja nije valjana"},
        {"CAPTURE-10126", "Nepoznata pogreška pri spremanju" },
        {"CAPTURE-10127", "Kontekst procesora za uvoz mora sadržavati valjanu referencu DocumentEntity" },
        {"CAPTURE-10128", "Datoteka izvora uvoza je null u kontekstu uvoza" },
        {"CAPTURE-10129", "HA token nije pronađen u kontekstu procesora uvoza"},
        {"CAPTURE-10130", "Navedeni radni prostor nije pronađen"},
        {"CAPTURE-10131", "Korisnik [{1}] uspješno je zaključao seriju [{0}] i ID serije je [{2}]"},
        {"CAPTURE-10132", "Isporuka e-maila nije uspjela" },
        {"CAPTURE-10133", "Pogreška pri kopiranju radnog prostora"},
        {"CAPTURE-10134", "U profilu spremanja [{0}] nije definiran upravljački program spremanja"},
        {"CAPTURE-10135", "U profilu spremanja [{0}] nije definiran upravljački program izvoza."},
        {"CAPTURE-10136", "U profilu spremanja [{0}] definiran je upravljački program spremanja koji nije pronađen u sustavu."},
        {"CAPTURE-10137", "U profilu spremanja [{0}] definiran je upravljački program izvoza koji nije pronađen u sustavu"},
        {"CAPTURE-10138", "Direktorij za izvoz ne može se stvoriti."},
        {"CAPTURE-10139", "Sljedeća obavezna polja nemaju vrijednosti: [{0}]"},
        {"CAPTURE-10140", "Serija je usmjerena zadatku obrade koji nije pronađen"},
        {"CAPTURE-10141", "Serija je usmjerena zadatku obrade koji je trenutno izvan mreže"},
        {"CAPTURE-10142", "Već postoji radni prostor s navedenim nazivom."},
        {"CAPTURE-10143", "Pogreška pri učitavanju zaključanih serija za navedeni ID radnog prostora"},
        {"CAPTURE-10144", "Trenutni korisnik nema ovlaštenje za izvršavanje te akcije."},
        {"CAPTURE-10145", "Ne može se poslati e-mail za emitiranje. Informacije o vezi s SMTP poslužiteljem nisu potpune."},
        {"CAPTURE-10146", "Dokument ne sadrži nijednu stranicu." },
        {"CAPTURE-10147", "Upravljački program izvoza naveden u profilu spremanja nije podržan na ovoj platformi."},
        {"CAPTURE-10148", "Pri procesu spremanja došlo je do pogreške."},
        {"CAPTURE-10149", "Pogreška pri dupliciranju dokumenata."},
        {"CAPTURE-10150", "ID dokumenta ne postoji."},
        {"CAPTURE-10151", "Polju indeksa [{0}] za dokument [{1}] dodijeljena je vrijednost [{2}] koja nije valjana"},
        {"CAPTURE-10152", "Pri učitavanju HA tokena procesora za uvoz došlo je do pogreške."},
        {"CAPTURE-10153", "Pogreška pri učitavanju vrsta privitaka za vrstu dokumenta"},
        {"CAPTURE-10154", "Nisu pronađene sljedeće obavezne vrste privitaka :[{0}]"},
        {"CAPTURE-10155", "ID izvornog dokumenta nije pronađen."},
        {"CAPTURE-10156", "Navedena točka razdjele dokumenta nije valjana."},
        {"CAPTURE-10157", "Nadređeni dokument nije pronađen."},
        {"CAPTURE-10158", "Navedeno polje za pretraživanje baze podataka nije valjano."},
        {"CAPTURE-10159", "Navedeni profil za pretraživanje baze podataka nije valjan."},
        {"CAPTURE-10160", "Navedeni radni prostor nije valjan" },
        {"CAPTURE-10161", "Nije pronađen navedeni izvor."},
        {"CAPTURE-10162", "U izvoru nije definiran valjani upravljački program popisa za odabir."},
        {"CAPTURE-10163", "Upravljački program naveden u izvoru nije pronađen."},
        {"CAPTURE-10164", "Pogreška pri kopiranju stranica dokumenta"},
        {"CAPTURE-10165", "Pogreška pri ažuriranju stavke povezane sa stranicom dokumenta"}

    }; //@formatter:on
}
