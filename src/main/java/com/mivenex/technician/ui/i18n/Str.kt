/*
 * Supplies the technician app's user-facing labels as getter properties and small functions, and
 * nearly all of them pass an English and a Spanish text to t. t checks I18n.lang on every call,
 * and that value sits in a Compose mutable state. A composable that reads one of these properties
 * is therefore recomposed in the other language after I18n.setLang. Nothing here is stored, so
 * each read picks or builds its string anew. The count, time and kind functions insert their
 * argument into both texts, and issueLabel maps each IssueType to a fixed pair.
 */
package com.mivenex.technician.ui.i18n

import com.mivenex.technician.data.IssueType

/** Strings for the larger screens (Queue, Vehicle, Photo, Issue, Profile), plus
 *  app-specific ones (phase states, kinds). */
object Str {
    // tabs
    val tabVehicles get() = t("Vehicles", "Vehículos")
    /**
     * Every entry is a getter rather than a stored value, so t runs on each read. A plain
     * initializer such as val tabQueue = t(...) would fix the text to whatever language was active
     * when Str was first touched.
     */
    val tabQueue get() = t("Queue", "Cola")
    val tabAlerts get() = t("Alerts", "Alertas")
    /**
     * The tab uses the shorter Spanish "Reloj", while clockTitle below uses "Reloj de Entrada" for
     * the same English words.
     */
    val tabClock get() = t("Time Clock", "Reloj")
    val tabProfile get() = t("Profile", "Perfil")

    // clock tab
    val clockTitle get() = t("Time Clock", "Reloj de Entrada")
    val clockedInSince get() = t("Clocked in since", "Entrada desde")
    val notClockedIn get() = t("You are not clocked in", "No has marcado entrada")
    val scanToClockIn get() = t("Scan QR to Clock In", "Escanear para Entrar")
    val scanToClockOut get() = t("Scan QR to Clock Out", "Escanear para Salir")
    val clockScanHint get() = t("Point your camera at the shop's Time Clock QR. GPS must be on — you must be at the shop.", "Apunta la cámara al código QR del taller. El GPS debe estar activado — debes estar en el taller.")
    val gettingLocation get() = t("Getting your location…", "Obteniendo tu ubicación…")
    val locationRequired get() = t("Location is required. Enable GPS/location and try again.", "Se requiere ubicación. Activa el GPS e inténtalo de nuevo.")
    val clockPermissionNeeded get() = t("Camera and location permissions are required to clock in.", "Se requieren permisos de cámara y ubicación para marcar.")
    val clockedInOk get() = t("Clocked in", "Entrada registrada")
    val clockedOutOk get() = t("Clocked out", "Salida registrada")
    val punchFailed get() = t("Could not record the punch.", "No se pudo registrar el marcaje.")
    /**
     * Same pair of texts as cancel further down; they are separate entries, so changing one leaves
     * the other as it is.
     */
    val clockCancel get() = t("Cancel", "Cancelar")

    // login
    val technician get() = t("Technician", "Técnico")
    val loginTagline get() = t("Shop floor photos & phase completion", "Fotos del taller y cierre de fases")
    val username get() = t("Username", "Usuario")
    val password get() = t("Password", "Contraseña")
    val signIn get() = t("Sign In", "Ingresar")
    val loginFailed get() = t("Login failed", "Error al iniciar sesión")

    // fingerprint unlock
    val unlockWithFingerprint get() = t("Unlock with fingerprint", "Desbloquear con huella")
    val biometricPromptTitle get() = t("Unlock Workbench", "Desbloquear Workbench")
    val biometricPromptSubtitle get() = t("Confirm your identity to sign in", "Confirma tu identidad para ingresar")

    /**
     * The long text is split across lines as a normal call with a trailing comma; the result is
     * still one string per language.
     */
    val forgotPasswordHint get() = t(
        "Forgot your password? Ask your manager to reset it (Employees → Reset PW) — you'll get a temporary password and set a new one here.",
        "¿Olvidaste tu contraseña? Pídele a tu gerente que la restablezca (Empleados → Reset PW) — recibirás una contraseña temporal y crearás una nueva aquí.",
    )

    // queue
    val assignedVehicles get() = t("Assigned Vehicles", "Vehículos Asignados")
    val filterAll get() = t("All", "Todos")
    /**
     * Same words as statusInProgress but a separate entry, so a filter chip and a status label can
     * be reworded independently.
     */
    val filterInProgress get() = t("In Progress", "En Progreso")
    val filterWaitingOnMe get() = t("Waiting on Me", "Pendientes de Mí")
    val filterAwaitingSupervisor get() = t("Awaiting Supervisor", "Esperando Supervisor")
    val filterCompletedToday get() = t("Completed Today", "Completados Hoy")
    val couldNotRefresh get() = t("Could not refresh", "No se pudo actualizar")
    val noVehiclesForFilter get() = t("No vehicles for this filter", "No hay vehículos para este filtro")

    // shared labels
    val vehicle get() = t("Vehicle", "Vehículo")
    val stage get() = t("Stage", "Etapa")

    // phase-first flow: the tech selects a vehicle on the floor
    val pickVehicle get() = t("Pick vehicle", "Elegir vehículo")
    val pickVehicleTitle get() = t("Vehicles on the shop floor", "Vehículos en el taller")
    val pickVehicleHint get() = t("Select the vehicle you're working on — you'll be assigned to its current stage.", "Seleccione el vehículo en el que trabaja — se le asignará a su etapa actual.")
    val noVehiclesOnFloor get() = t("No vehicles on the shop floor right now.", "No hay vehículos en el taller en este momento.")

    // badges & filter rows
    val you get() = t("You", "Usted")
    val before get() = t("Before", "Antes")
    val after get() = t("After", "Después")
    val returnedBySupervisor get() = t("Returned by supervisor", "Devuelto por el supervisor")

    // status labels
    val statusNotStarted get() = t("Not Started", "Sin Iniciar")
    val statusInProgress get() = t("In Progress", "En Progreso")
    val statusAwaitingApproval get() = t("Awaiting Approval", "Esperando Aprobación")
    val statusCompleted get() = t("Completed", "Completado")

    // vehicle screen
    val couldNotLoadPhase get() = t("Could not load phase", "No se pudo cargar la fase")
    val color get() = t("Color", "Color")
    val plate get() = t("Plate", "Placa")
    val instructions get() = t("Instructions", "Instrucciones")
    val notes get() = t("Notes", "Notas")
    val photoChecklist get() = t("Photo Checklist", "Lista de Fotos")
    val beforePhotos get() = t("Before photos", "Fotos de antes")
    val afterPhotos get() = t("After photos", "Fotos de después")
    val required get() = t("required", "requerido")
    val optional get() = t("optional", "opcional")
    /**
     * The leading space lets this be appended straight after a label: beforePhotos + requiredParen
     * gives "Before photos (required)" or "Fotos de antes (requerido)".
     */
    val requiredParen get() = t(" (required)", " (requerido)")
    /**
     * The count is inserted as is, and the wording doesn't vary with it, so 1 gives "1 captured"
     * and "1 capturadas".
     */
    fun capturedCount(count: Int) = t("$count captured", "$count capturadas")
    /**
     * The "(s)" spelling covers singular and plural in one text, since no branch on count exists
     * here.
     */
    fun pendingUploadsForPhase(count: Int) = t("$count photo(s) still uploading for this phase", "$count foto(s) aún subiéndose para esta fase")
    val beforePhoto get() = t("Before Photo", "Foto de Antes")
    val afterPhoto get() = t("After Photo", "Foto de Después")
    val markPhaseFinished get() = t("Mark Phase Finished", "Marcar Fase Terminada")
    val reportIssue get() = t("Report Issue", "Reportar Problema")
    val uploadQueueForPhase get() = t("Upload queue for this phase", "Cola de subida de esta fase")
    fun syncedCount(count: Int) = t("$count synced", "$count sincronizadas")
    /**
     * The Spanish uses the feminine form, agreeing with "Cola" in uploadQueueForPhase.
     */
    val empty get() = t("empty", "vacía")
    fun pendingCount(count: Int) = t("$count pending", "$count pendientes")

    // upload queue
    val uploadQueue get() = t("Upload Queue", "Cola de Subida")
    val retryFailed get() = t("Retry failed", "Reintentar fallidas")
    val allPhotosUploaded get() = t("All photos uploaded", "Todas las fotos subidas")
    /**
     * Picks a label from a free-form upload kind string rather than a fixed enum, so unknown kinds
     * still get text.
     */
    fun kindPhoto(kind: String): String {
        // The lowercased copy is only used for matching, so "BEFORE" and "Before" both reach the
        // first branch.
        val k = kind.lowercase()
        return when {
            k == "before" -> t("Before photo", "Foto de antes")
            // For any other kind, English capitalizes the first character of the original string
            // and Spanish prefixes it unchanged. For example, "damage" gives "Damage photo" and
            // "Foto: damage". An empty kind gives " photo" and "Foto: ".
            k == "after" -> t("After photo", "Foto de después")
            else -> t("${kind.replaceFirstChar { it.uppercase() }} photo", "Foto: $kind")
        }
    }
    /**
     * time is inserted exactly as passed; no formatting or localization of the time happens here.
     */
    fun queuedAt(time: String) = t("Queued $time", "En cola $time")
    /**
     * The count is shown raw, so 0 gives "0 attempt(s)".
     */
    fun attempts(count: Int) = t("$count attempt(s)", "$count intento(s)")
    val uploadPending get() = t("Pending", "Pendiente")
    val uploading get() = t("Uploading…", "Subiendo…")
    val uploadFailed get() = t("Failed", "Falló")
    val back get() = t("Back", "Volver")

    // issue report
    val issueSubmitted get() = t("Issue report submitted. A supervisor will follow up.", "Reporte enviado. Un supervisor le dará seguimiento.")
    val done get() = t("Done", "Listo")
    val issueType get() = t("Issue type", "Tipo de problema")
    val describeIssue get() = t("Describe the issue", "Describe el problema")
    val attachPhoto get() = t("Attach Photo", "Adjuntar Foto")
    val attachedPhoto get() = t("Attached photo", "Foto adjunta")
    val removePhoto get() = t("Remove photo", "Quitar foto")
    val submitReport get() = t("Submit Report", "Enviar Reporte")
    val couldNotSubmitIssue get() = t("Could not submit issue report", "No se pudo enviar el reporte")
    val cameraPermissionAttach get() = t("Camera permission is required to attach photos.", "Se requiere permiso de cámara para adjuntar fotos.")

    /**
     * The when is an expression with no else branch, so it must cover every IssueType. Adding a
     * constant to IssueType stops this from compiling until a label pair is added here.
     */
    fun issueLabel(type: IssueType): String = when (type) {
        IssueType.ADDITIONAL_DAMAGE -> t("Additional Damage Found", "Daño Adicional Encontrado")
        IssueType.INCORRECT_PART -> t("Incorrect Part", "Parte Incorrecta")
        IssueType.MISSING_PART -> t("Missing Part", "Parte Faltante")
        IssueType.DAMAGED_PART -> t("Damaged Part", "Parte Dañada")
        IssueType.SAFETY -> t("Safety Concern", "Problema de Seguridad")
        IssueType.PROCEDURE_QUESTION -> t("Procedure Question", "Pregunta de Procedimiento")
        IssueType.SUPERVISOR_REVIEW -> t("Supervisor Review Needed", "Requiere Revisión del Supervisor")
        IssueType.CALIBRATION -> t("Calibration Required", "Calibración Requerida")
    }

    // notifications + profile
    val notifications get() = t("Notifications", "Notificaciones")
    val noNotifications get() = t("No notifications", "Sin notificaciones")
    val profileSecurity get() = t("Profile & Security", "Perfil y Seguridad")
    val roleLabel get() = t("Role", "Rol")
    val shopLabel get() = t("Shop", "Taller")
    val changePassword get() = t("Change Password", "Cambiar Contraseña")
    val logOut get() = t("Log Out", "Cerrar Sesión")
    /**
     * Text only; this entry describes the app's scope but enforces nothing.
     */
    val profileRestrictionNote get() = t(
        "This app is restricted to shop-floor photos and phase completion. No customer or financial information is available here.",
        "Esta aplicación se limita a fotos del taller y cierre de fases. Aquí no hay información de clientes ni financiera.",
    )

    // change password
    val mustChangePassword get() = t("You must change your password before continuing.", "Debes cambiar tu contraseña antes de continuar.")
    val currentPassword get() = t("Current password", "Contraseña actual")
    val newPassword get() = t("New password", "Nueva contraseña")
    val confirmNewPassword get() = t("Confirm new password", "Confirmar nueva contraseña")
    /**
     * The 6 is literal text in both languages; nothing in this object checks password length.
     */
    val passwordTooShort get() = t("New password must be at least 6 characters", "La nueva contraseña debe tener al menos 6 caracteres")
    val passwordMismatch get() = t("New password and confirmation do not match", "La nueva contraseña y la confirmación no coinciden")
    val passwordChangeFailed get() = t("Password change failed", "No se pudo cambiar la contraseña")
    val updatePassword get() = t("Update Password", "Actualizar Contraseña")

    // shared labels
    val languageSection get() = "Language / Idioma"
    /**
     * The explicit String type changes nothing, because t already returns String.
     */
    val cancel: String get() = t("Cancel", "Cancelar")

    // ── reorder parts ─────────────────────────────────────────────────────
    val partsTitle get() = t("Parts", "Piezas")
    val partsOnVehicle get() = t("Parts on this vehicle", "Piezas de este vehículo")
    val noPartsYet get() = t("No parts logged yet.", "Aún no hay piezas registradas.")
    val logAPart get() = t("Log a part", "Registrar una pieza")
    val partName get() = t("Part name", "Nombre de la pieza")
    val partNumber get() = t("Part number", "Número de pieza")
    /**
     * Abbreviated in both languages, which keeps the label short.
     */
    val qty get() = t("Qty", "Cant.")
    val markReceived get() = t("Mark as received", "Marcar como recibida")
    val partNote get() = t("Note", "Nota")
    val logPart get() = t("Log part", "Registrar pieza")
    val partLogged get() = t("Part logged.", "Pieza registrada.")
    val logFailed get() = t("Could not log the part.", "No se pudo registrar la pieza.")
    val filePartsReceipt get() = t("File a parts receipt", "Registrar un recibo de piezas")
    val vendor get() = t("Vendor", "Proveedor")
    val pickReceiptPhoto get() = t("Choose receipt photo", "Elegir foto del recibo")
    val receiptFiled get() = t("Receipt filed to the vehicle.", "Recibo archivado en el vehículo.")
    val receiptFailed get() = t("Could not file the receipt.", "No se pudo archivar el recibo.")

    // ── consolidated phase screen ─────────────────────────────────────────
    val phaseCompleted get() = t("Phase completed", "Fase completada")
    val awaitingSupervisorApproval get() = t("Awaiting supervisor approval", "Esperando aprobación del supervisor")
    /**
     * Shown while uploads for the phase are still pending, alongside pendingUploadsForPhase, which
     * gives the count.
     */
    val waitForUploads get() = t("Wait for photo uploads to finish before completing this phase.", "Espera a que terminen de subirse las fotos antes de completar esta fase.")
    val notesOptional get() = t("Notes (optional)", "Notas (opcional)")
    val stageRequiresApproval get() = t("This stage requires supervisor approval.", "Esta etapa requiere aprobación del supervisor.")
    val finish get() = t("Finish", "Terminar")
    val couldNotCompletePhase get() = t("Could not complete phase", "No se pudo completar la fase")
    val cameraPermissionPhotos get() = t("Camera permission is required to take photos.", "Se requiere permiso de cámara para tomar fotos.")
    val openingCamera get() = t("Opening camera…", "Abriendo cámara…")
    val capturedPhoto get() = t("Captured photo", "Foto capturada")
    val retake get() = t("Retake", "Repetir")
    val openCamera get() = t("Open Camera", "Abrir Cámara")
    val usePhoto get() = t("Use Photo", "Usar Foto")
    val couldNotSavePhoto get() = t("Could not save photo", "No se pudo guardar la foto")

    // ── phase note to supervisor ──────────────────────────────────────────
    val noteToSupervisor get() = t("Note to supervisor", "Nota para el supervisor")
    val noteHint get() = t("Add a note about this phase…", "Agrega una nota sobre esta fase…")
    val sendNote get() = t("Send note", "Enviar nota")
    /**
     * The progress text pairs with sendNote, which is swapped out while a send is running, then
     * with noteSent or noteFailed.
     */
    val sendingNote get() = t("Sending…", "Enviando…")
    val noteSent get() = t("Note sent — the supervisor was notified.", "Nota enviada — se notificó al supervisor.")
    val noteFailed get() = t("Could not send the note.", "No se pudo enviar la nota.")

    // ── shared ────────────────────────────────────────────────────────────
    val loading get() = t("Loading…", "Cargando…")
}
