// Stand-in for the medical practice's backend server (not the real one): its seed data, for tests and manual runs.
package stubs

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Fills a fresh server; every time is relative to now in the JVM default time zone. */
internal fun ClinicServer.seed() {
    val now = Instant.now()
    val today = LocalDate.now()
    val anne = Addr("Anne Martin", "anne.martin@cabinet.test")
    val sophie = Addr("Sophie Roux", "sophie.roux@cabinet.test")
    val marc = Addr("Marc Dubois", "marc.dubois@cabinet.test")

    users += listOf(
        User(1, "Anne Martin", "anne.martin@cabinet.test", "anne-pass"),
        User(2, "Luc Bernard", "luc.bernard@cabinet.test", "luc-pass", codeStep = true),
        User(3, "Sophie Roux", "sophie.roux@cabinet.test", "sophie-pass"),
        User(4, "Marc Dubois", "marc.dubois@cabinet.test", "marc-pass"),
    )
    shares[1 to 3] = "write"
    shares[1 to 4] = "read"
    types += listOf(
        AType(1, "Première consultation", "premiere_consultation", "#2563EB"),
        AType(2, "Suivi", "suivi", "#16A34A"),
        AType(3, "Administratif", "administratif", "#9CA3AF"),
        AType(4, "Absence", "absence", "#F59E0B"),
    )
    users.forEach { durations[it.id] = mapOf(1 to 60, 2 to 45, 3 to 30) }

    patients += Patient(
        1, "Jeanne", "Dupont", "1980-04-12", reminders = true, avs = "756.1234.5678.97",
        referents = mapOf(
            "referent_psychiatre_name" to "Dr Paul Lenoir", "referent_psychiatre_site_name" to "Site Nord",
            "referent_psychologue_name" to "Claire Morel",
        ),
        phones = listOf(
            obj("number" to "079 123 45 67", "phone_type" to "mobile", "is_emergency" to true),
            obj("number" to "022 345 67 89", "phone_type" to "fixe", "is_emergency" to false),
        ),
        diagnoses = listOf(
            obj("status" to "confirmed", "is_primary" to true, "icd11_code" to "6B80", "icd11_title" to "Anorexie mentale"),
            obj("status" to "suggested", "is_primary" to false, "icd11_code" to "6A70", "icd11_title" to "Épisode dépressif"),
            obj("status" to "rejected", "is_primary" to false, "icd11_code" to "6B00", "icd11_title" to "Trouble anxieux"),
        ),
        monitoring = obj(
            "alerts" to listOf(obj("reason" to "outdated", "check_label" to "ECG", "trigger" to "IMC < 15", "check_key" to "ecg")),
            "checks" to listOf(
                obj("key" to "ecg", "label" to "ECG", "status" to "abnormal", "done_on" to "2026-01-10", "prescribed_on" to null),
                obj("key" to "blood", "label" to "Bilan sanguin", "status" to "normal", "done_on" to "2026-11-02", "prescribed_on" to null),
                obj("key" to "dexa", "label" to "Densitométrie", "status" to "pending", "done_on" to null, "prescribed_on" to "2026-12-01"),
            ),
        ),
        reports = listOf(
            obj(
                "id" to 1, "title" to "Consultation du 2 décembre", "report_date" to "2026-12-02T14:00:00+01:00",
                "validated_at" to "2026-12-03T09:00:00+01:00", "author_name" to "Anne Martin",
                "content" to "Motif : suivi nutritionnel.\nPoids stable depuis la dernière consultation.\n" +
                    "Alimentation : trois repas par jour, collations irrégulières.\nHumeur un peu meilleure, sommeil correct.\n" +
                    "ECG à refaire, bilan sanguin dans la norme.\nProchain rendez-vous dans deux semaines.",
            ),
            obj(
                "id" to 2, "title" to "Bilan initial", "report_date" to "2026-10-01T10:00:00+02:00",
                "validated_at" to "2026-10-02T11:00:00+02:00", "author_name" to "Anne Martin",
                "content" to "Première consultation.\nAnamnèse détaillée.\nObjectifs de prise en charge fixés avec la patiente.",
            ),
        ),
    )
    patients += listOf(
        Patient(2, "Marc", "Durand", "1975-09-03"),
        Patient(3, "Lucie", "Dubreuil", "1992-06-21"),
        Patient(4, "Élodie", "Favre", "1988-01-30"),
        Patient(5, "Thomas", "Girard", "2001-11-15"),
        Patient(6, "Camille", "Lefèvre", "1995-03-08"),
        Patient(7, "Nicolas", "Moreau", "1969-07-19"),
        Patient(8, "Julie", "Perrin", "1999-12-02"),
        Patient(9, "Antoine", "Rochat", "1983-05-27"),
        Patient(10, "Sarah", "Meyer", "2004-02-14"),
        Patient(11, "Hugo", "Vidal", "1990-10-05"),
        Patient(12, "Inès", "Blanc", "1986-08-11", accessible = false),
    )

    fun appt(prac: Int, type: Int, patient: Int?, day: LocalDate, from: Pair<Int, Int>, to: Pair<Int, Int>, title: String = "") =
        Appt(nextId("appt"), prac, type, patient, title, at(day, from.first, from.second), at(day, to.first, to.second)).also { appts += it }
    appt(1, 2, 1, today, 10 to 0, 11 to 0).apply { status = "confirmed"; location = "Cabinet 2" }
    appt(1, 1, 2, today, 10 to 30, 11 to 30).isVideo = true
    appt(1, 3, null, today.plusDays(1), 14 to 0, 15 to 0, "Réunion d'équipe")
    val series = "series-${nextId("series")}"
    for (week in 0L..2L) appt(1, 2, 3, today.minusDays(1).plusWeeks(week), 9 to 0, 9 to 45).group = series
    appts.first { it.group == series }.status = "done"
    appt(3, 3, null, today, 16 to 0, 17 to 0, "Supervision").invitees += Invitee(1, "anne.martin@cabinet.test", "pending")
    appt(4, 2, 4, today, 8 to 0, 9 to 0)
    appt(4, 2, 5, today.plusDays(1), 11 to 0, 12 to 0)
    appt(1, 2, 1, today.plusDays(3), 9 to 0, 10 to 0).bookedOnline = true

    tasks += listOf(
        Task(1, 1, "Rappeler la pharmacie", "open", today.minusDays(1), "high", "Ordonnance à renouveler", 1, "Jeanne Dupont"),
        Task(2, 1, "Préparer le rapport", "open", today.plusDays(3), "normal"),
        Task(3, 1, "Ancienne tâche", "done", today.minusDays(10), "low", "Déjà faite"),
        Task(4, 3, "Commander des fournitures", "open", today.plusDays(2), "normal"),
    )

    notifs += listOf(
        Notif(1, 1, "Résultat de laboratoire", "Kaliémie basse", now.minus(Duration.ofHours(1)), "Laboratoire", null, true, 1),
        Notif(2, 1, "Nouveau document", "Rapport reçu", now.minus(Duration.ofDays(1)), "Sophie Roux", null, false, null),
        Notif(3, 1, "Rappel", "Réunion demain", now.minus(Duration.ofDays(2)), "Marc Dubois", now.minus(Duration.ofDays(1)), false, null),
    )

    val direct = Conv(nextId("conv"), listOf(1, 3), false, null, now.minus(Duration.ofDays(3))).also { convs += it }
    addChat(direct, 3, "Bonjour Anne, as-tu vu Mme Dupont ?", 1, now.minus(Duration.ofHours(3)))
    addChat(direct, 1, "Oui, ce matin.", null, now.minus(Duration.ofMinutes(170)))
    addChat(direct, 3, "Merci !", null, now.minus(Duration.ofHours(2))) // the only one Anne has not read
    val team = Conv(nextId("conv"), listOf(1, 3, 4), true, "Équipe", now.minus(Duration.ofDays(10))).also { convs += it }
    addChat(team, 4, "Pensez à mettre à jour vos disponibilités pour janvier.", null, now.minus(Duration.ofMinutes(30)))

    val cabinet = MailAccount(1, 1, "Cabinet", "anne.martin@cabinet.test", "Dr Anne Martin\nCabinet médical").also { mailAccounts += it }
    val personal = MailAccount(2, 1, "Personnel", "anne@perso.test", "").also { mailAccounts += it }
    val senders = listOf(
        marc, Addr("Luc Bernard", "luc.bernard@cabinet.test"), Addr("Pharmacie du Lac", "contact@pharmacie-lac.test"),
        Addr("Secrétariat", "secretariat@cabinet.test"), Addr("Hôpital cantonal", "admissions@hopital.test"),
    )
    val subjects = listOf(
        "Demande de rendez-vous", "Compte rendu de sortie", "Ordonnance", "Planning des gardes", "Formation continue",
        "Question sur un traitement", "Confirmation d'inscription", "Changement d'horaire",
    )
    val inbox = cabinet.box("INBOX")
    for (uid in 1..25) {
        val date = now.minus(Duration.ofHours(6L * (25 - uid))).minus(Duration.ofMinutes(10))
        inbox.add(
            when (uid) {
                25 -> Mail(
                    seen = false, from = sophie, to = listOf(anne), cc = listOf(marc), date = date, subject = "Dossier Dupont",
                    text = "Bonjour,\nvoici le dossier.\nSophie", patient = 1 to "Jeanne Dupont",
                    attachments = listOf(Att("rapport.pdf", "application/pdf", ("%PDF-1.4 stand-in\n" + "0".repeat(2000) + "\n%%EOF\n").toByteArray())),
                )
                24 -> Mail(
                    seen = false, from = Addr("Laboratoire Alpha", "resultats@labo.test"), to = listOf(anne), date = date, subject = "Résultats",
                    replyTo = listOf(Addr("Secrétariat", "secretariat@labo.test")),
                    html = "<p>Bonjour,</p><p>Vos résultats.</p><img src=\"https://labo.test/logo.png\">",
                )
                20 -> Mail(
                    seen = false, from = Addr("Comptabilité", "compta@cabinet.test"), to = listOf(anne), date = date,
                    subject = "Votre facture de novembre", text = "Bonjour,\nvous trouverez le montant dû ci-dessous.\nMerci.",
                )
                else -> Mail(
                    seen = uid < 20, flagged = uid == 22, from = senders[uid % senders.size], to = listOf(anne), date = date,
                    subject = "${subjects[uid % subjects.size]} n° $uid", text = "Bonjour,\nmessage n° $uid.\nCordialement",
                )
            },
        )
    }
    val sent = cabinet.box("Sent")
    sent.add(Mail(seen = true, from = anne, to = listOf(sophie), date = now.minus(Duration.ofDays(2)), subject = "Re: Planning", text = "Merci Sophie."))
    sent.add(Mail(seen = true, from = anne, to = listOf(marc), date = now.minus(Duration.ofDays(1)), subject = "Remplacement", text = "Peux-tu me remplacer jeudi ?"))
    val me = Addr("Anne Martin", "anne@perso.test")
    val perso = personal.box("INBOX")
    perso.add(Mail(seen = true, from = Addr("Club de lecture", "club@lecture.test"), to = listOf(me), date = now.minus(Duration.ofDays(5)), subject = "Prochaine séance", text = "Rendez-vous mardi."))
    perso.add(Mail(seen = true, from = Addr("Boutique en ligne", "commandes@boutique.test"), to = listOf(me), date = now.minus(Duration.ofDays(3)), subject = "Commande expédiée", text = "Votre colis est en route."))
    perso.add(Mail(seen = false, from = Addr("Paul Martin", "paul@perso.test"), to = listOf(me), date = now.minus(Duration.ofHours(4)), subject = "Dîner samedi", text = "Tu es libre samedi soir ?"))

    // 95 minutes today and 505 on another day of this week: today 95, week 600.
    val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val otherDay = if (today == monday) today.plusDays(1) else monday
    sessions += listOf(
        WorkSession(1, at(today, 7, 0), at(today, 8, 35)),
        WorkSession(1, at(otherDay, 8, 0), at(otherDay, 12, 0)),
        WorkSession(1, at(otherDay, 13, 0), at(otherDay, 17, 25)),
    )
}

private fun MailAccount.box(name: String) = folders.first { it.name == name }
