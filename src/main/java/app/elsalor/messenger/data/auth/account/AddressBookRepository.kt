/*
 * Keeps one owner's address book in sync: a pending queue of contact operations and a server
 * snapshot, persisted as one JSON document and exposed through a state flow. Every public call
 * takes the owner-wide mutex, checks the account is still current, reloads from storage, changes
 * state and saves. Calls that add or retry work then run sync outside the lock. Sync reads phone
 * contacts if allowed, pushes pending operations to the remote in size-limited batches and finally
 * replaces the snapshot.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.ContactCard
import app.elsalor.messenger.core.common.model.PendingAddressOperation

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class AddressBookRepository(
    private val owner: String,
    private val storage: AddressBookStorage,
    private val remote: AddressBookRemote,
    private val phone: PhoneContactsSource? = null,
    private val stillAccountOwner: suspend () -> Boolean
) {
    // Shared by every repository of the same identity.
    internal val mutex = synchronized(locks) { locks.getOrPut(owner) { Mutex() } }
    internal val mutable = MutableStateFlow(AddressBookState())
    val state: StateFlow<AddressBookState> = mutable.asStateFlow()
    /**
     * Maps each phone raw contact id to the digest of its last imported encoding, so unchanged
     * contacts are not queued again.
     */
    private var hashes = mutableMapOf<String, String>()
    /**
     * Once set, every later current() call fails, so work still running stops at its next
     * checkpoint.
     */
    @Volatile private var closed = false
    /**
     * Called after each suspension point that could outlast an account switch; it clears state
     * before throwing, so no data from the old account stays visible.
     */
    internal suspend fun current() { if (closed || !stillAccountOwner()) { mutable.value = AddressBookState(); throw CancellationException("Account changed") } }
    /**
     * Missing storage leaves memory as it is; otherwise stored data fully replaces state and
     * hashes.
     */
    internal fun load() {
        val raw = storage.read() ?: return
        val o = JSONObject(raw)
        val arr = o.getJSONArray("pending")
        hashes = o.getJSONObject("hashes").keys().asSequence().associateWith { o.getJSONObject("hashes").getString(it) }.toMutableMap()
        // A blank stored error becomes null, matching save(), which writes a null error as an
        // empty string.
        mutable.value = AddressBookState(AddressCodec.snapshot(o.getJSONObject("snapshot")), (0..<arr.length()).map { i -> val a = arr.getJSONObject(i); PendingAddressOperation(AddressCodec.operation(a.getJSONObject("operation")), a.optString("error").takeIf { it.isNotBlank() }) }, loaded = true, autoImport = o.optBoolean("autoImport"), consent = o.optBoolean("consent"), region = o.optString("region"), importErrors = o.optInt("importErrors"), permissionDenied = o.optBoolean("permissionDenied"))
    }
    internal fun save() { val s = mutable.value; val pending = s.pending.map { JSONObject().put("operation", AddressCodec.operation(it.operation)).put("error", it.error ?: "") }; storage.write(JSONObject().put("snapshot", AddressCodec.snapshot(s.snapshot)).put("pending", JSONArray(pending)).put("hashes", JSONObject(hashes.toMap())).put("autoImport", s.autoImport).put("consent", s.consent).put("region", s.region).put("importErrors", s.importErrors).put("permissionDenied", s.permissionDenied).toString()) }
    /**
     * A region that is not two capital letters throws before save, so nothing is stored; a valid
     * call also clears permissionDenied.
     */
    suspend fun configure(autoImport: Boolean, consent: Boolean, region: String) = withContext(Dispatchers.IO) { mutex.withLock { current(); load(); require(region.matches(Regex("[A-Z]{2}"))); mutable.value = mutable.value.copy(autoImport=autoImport, consent=consent, region=region, permissionDenied=false); save() } }
    /**
     * sync() runs after the lock is released, because sync uses tryLock and would skip while it is
     * held.
     */
    suspend fun enqueue(operation: AddressOperation) = withContext(Dispatchers.IO) { mutex.withLock { current(); load(); mutable.value = mutable.value.copy(pending = mutable.value.pending + PendingAddressOperation(operation)); save() }; sync() }
    /**
     * entryId hashes sorted phones, emails and usernames, so the same details listed in a
     * different order give the same id; without consent this throws before queueing anything.
     */
    suspend fun importCards(cards: List<ContactCard>, errors: Int) = withContext(Dispatchers.IO) { require(cards.size <= 5000); mutex.withLock { current(); load(); check(mutable.value.consent); val ops = cards.map { AddressOperation(type="import", sourceId="vcf", entryId=digest(listOf(it.phones.sorted(), it.emails.sorted(), it.usernames.sorted()).toString()), card=it) }; mutable.value = mutable.value.copy(pending = mutable.value.pending + ops.map { PendingAddressOperation(it) }, importErrors=errors); save() }; sync() }
    suspend fun cancel(operationId: String) = withContext(Dispatchers.IO) { mutex.withLock { current(); load(); mutable.value=mutable.value.copy(pending=mutable.value.pending.filterNot { it.operation.operationId==operationId }); save() } }
    /**
     * The matched operation gets a fresh id and is rebuilt without an error argument; its
     * baseVersion comes from the snapshot entry with the same entryId, or is null if there is
     * none.
     */
    suspend fun retry(operationId: String) = withContext(Dispatchers.IO) { mutex.withLock { current(); load(); mutable.value=mutable.value.copy(pending=mutable.value.pending.map { p -> if(p.operation.operationId!=operationId) p else { val e=mutable.value.snapshot.entries.firstOrNull { it.id==p.operation.entryId }; PendingAddressOperation(p.operation.copy(operationId=UUID.randomUUID().toString(), baseVersion=e?.version)) } }); save() }; sync() }
    suspend fun sync(): Unit = withContext(Dispatchers.IO) {
        // Skips when the lock is already held.
        if (!mutex.tryLock()) return@withContext
        try {
            current()
            try {
                load(); mutable.value=mutable.value.copy(syncing=true, error=false)
                if (mutable.value.autoImport && mutable.value.consent && phone != null) try {
                    // Changes are built in a copy of hashes, which is only stored after the next
                    // current() check passes.
                    val batch = phone.read(mutable.value.region); val ops = mutableListOf<PendingAddressOperation>(); val next = hashes.toMutableMap()
                    batch.cards.forEach { (rawId, card) -> val hash = digest(AddressCodec.card(card).toString()); if (hashes[rawId] != hash) { ops += PendingAddressOperation(AddressOperation(type="import", sourceId=phone.sourceId, entryId=digest(rawId), card=card)); next[rawId]=hash } }; current(); hashes=next; mutable.value=mutable.value.copy(pending = mutable.value.pending + ops, importErrors=batch.errors); save()
                } catch (e: SecurityException) { mutable.value=mutable.value.copy(autoImport=false, permissionDenied=true); save() }
                while (true) {
                    // Up to 50 operations, stopping before the encoded batch exceeds 240 KiB.
                    var total = 0
                    // Example: three 100000-byte operations give totals 100001, 200002 and 300003,
                    // so only two are sent; a single operation over the limit gives an empty batch
                    // and stays queued.
                    val batch = mutable.value.pending.filter { it.error == null }.take(50).takeWhile { total += AddressCodec.operation(it.operation).toString().toByteArray().size + 1; total <= 240 * 1024 }
                    if (batch.isEmpty()) break
                    // The reply must cover exactly the sent ids; anything else throws and ends in
                    // error=true.
                    current(); val results = remote.apply(batch.map { it.operation }); current(); check(results.size==batch.size && results.map { it.operationId }.toSet()==batch.map { it.operation.operationId }.toSet())
                    // Rejected and conflicting operations keep an error and drop out of the next
                    // filter, so the loop ends; an unknown status throws.
                    val resultById=results.associateBy { it.operationId }; mutable.value=mutable.value.copy(pending = mutable.value.pending.mapNotNull { p -> val r=resultById[p.operation.operationId] ?: return@mapNotNull p; when(r.status){ "applied","suppressed" -> null; "rejected","conflict" -> p.copy(error=r.code ?: r.status); else -> error("Invalid confirmation") } }); save()
                }
                // A snapshot with a lower revision than the stored one is refused.
                val snapshot=remote.snapshot(); current(); check(snapshot.revision >= mutable.value.snapshot.revision); mutable.value=mutable.value.copy(snapshot=snapshot, loaded=true); save()
            } catch (error: CancellationException) { throw error } catch (error: Exception) { mutable.value=mutable.value.copy(error=true) } finally { if (!closed) mutable.value=mutable.value.copy(syncing=false) }
        } finally { mutex.unlock() }
    }
    fun close() { closed=true; mutable.value=AddressBookState() }
    /**
     * locks is guarded by synchronized because repositories can be built on any thread; digest
     * returns SHA-256 as 64 lowercase hex characters.
     */
    companion object { private val locks = mutableMapOf<String, Mutex>(); fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) } }
}
