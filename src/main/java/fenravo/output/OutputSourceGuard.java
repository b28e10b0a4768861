/*
 * Keeps one run at a time writing into an output folder, and only for weather made from one
 * baseline EPW. open hashes the baseline, takes an exclusive lock on a lock file inside the
 * folder, and refuses the folder if it already holds published weather files whose recorded
 * baseline hash differs. While the guard is held, beforePublication and published add each weather
 * file to a shared owned set and rewrite the ownership marker. cleanInterruptedArtifacts deletes
 * leftover working data, and close releases the lock.
 */
package fenravo.output;

import fenravo.audit.AuditChecksum;
import fenravo.epw.AtomicEpwFileWriter;
import fenravo.json.JsonOutput;
import fenravo.json.SimpleJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class OutputSourceGuard implements AutoCloseable {
  // Folders guarded in this JVM. A second open is refused before it opens the lock file, because
  // closing any handle to that file would drop the lock that the first run holds.
  private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();
  private final FileChannel channel;
  private final FileLock lock;
  private final Path root;
  private final Path source;
  private final String hash;
  /**
   * Holds owned weather paths relative to root. The set ignores duplicates, and the paths are
   * sorted whenever they are written.
   */
  private final Set<String> weather = new LinkedHashSet<>();

  private OutputSourceGuard(FileChannel c,FileLock l,Path r,Path s,String h) {
    channel=c; lock=l; root=r; source=s; hash=h;
  }

  public static OutputSourceGuard open(Path output,Path expectedSource) {
    FileChannel c=null; FileLock l=null;
    // Both paths are made absolute and normalized so that the later startsWith and equals checks
    // compare paths in the same form.
    Path root=output.toAbsolutePath().normalize(); Path src=expectedSource.toAbsolutePath().normalize();
    if(!HELD.add(root)) { IOException busy=new IOException("Another run is using output folder "+root); throw new UncheckedIOException(busy.getMessage(),busy); }
    try {
      String h=AuditChecksum.sha256(src);
      // A blank checksum is treated as a missing baseline, so nothing is created or locked for it.
      if(h.isBlank()) throw new IOException("Baseline file does not exist: "+src);
      Files.createDirectories(root);
      c=FileChannel.open(root.resolve(".fwg-output.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
      // tryLock returns null when another process holds the lock and throws
      // OverlappingFileLockException when this JVM already holds it. Both cases end in the same
      // refusal.
      try { l=c.tryLock(); } catch(OverlappingFileLockException e){ throw new IOException("Another run is using output folder "+root,e); }
      if(l==null) throw new IOException("Another run is using output folder "+root);
      OutputSourceGuard g=new OutputSourceGuard(c,l,root,src,h);
      g.checkExistingResults();
      return g;
    } catch(IOException|RuntimeException e) {
      // On any failure the lock and channel are released, and errors from that cleanup are
      // attached as suppressed. IOExceptions are rethrown unchecked.
      if(l!=null)try{l.release();}catch(IOException ex){e.addSuppressed(ex);}
      if(c!=null)try{c.close();}catch(IOException ex){e.addSuppressed(ex);}
      HELD.remove(root);
      if(e instanceof IOException io) throw new UncheckedIOException(io.getMessage(),io);
      throw (RuntimeException)e;
    }
  }

  /**
   * A null source skips the check. isSameFile is tried only when the output exists, which catches
   * links or other names for the baseline.
   */
  public static void requireDifferentSource(Path source,Path output) throws IOException {
    if(source==null)return;
    Path s=source.toAbsolutePath().normalize(), o=output.toAbsolutePath().normalize();
    if(s.equals(o)||(Files.exists(o)&&Files.isSameFile(s,o)))
      throw new IOException("Refusing to overwrite the baseline EPW: "+s+". Select a different output folder.");
  }

  private Path marker(){return root.resolve(".fwg-output-source");}
  /**
   * The marker is either JSON with a hash and a weatherFiles list, or a bare 64-character
   * lowercase hex hash. Listed paths that escape root are rejected, and listed files that no
   * longer exist are dropped.
   */
  private void checkExistingResults() throws IOException {
    String recorded=null;
    if(Files.isRegularFile(marker())){
      String content=Files.readString(marker()).strip();
      if(content.startsWith("{")){
        Map<String,Object> m=SimpleJson.object(SimpleJson.parse(content),"output ownership");
        recorded=(String)m.get("sourceEpwSha256");
        for(Object raw:SimpleJson.array(m.get("weatherFiles"),"owned weather files")){
          Path resolved=root.resolve((String)raw).normalize();
          if(!resolved.startsWith(root)) throw new IOException("Invalid output ownership path in "+marker());
          if(Files.isRegularFile(resolved)) weather.add(root.relativize(resolved).toString());
        }
      } else if(!content.isEmpty()){
        if(!content.matches("[a-f0-9]{64}")) throw new IOException("Invalid output ownership marker: "+marker());
        recorded=content;
      }
    }
    // Also scans root and weather/ for weather files that are not the baseline but have an FWG
    // companion, so unlisted published results still count as owned.
    for(Path d:List.of(root,root.resolve("weather"))) {
      if(!Files.isDirectory(d))continue;
      try(Stream<Path> s=Files.list(d)){
        for(Path p:s.filter(Files::isRegularFile).toList()) if(isWeather(p) && !sameSource(p) && hasFwgCompanion(p)) weather.add(root.relativize(p).toString());
      }
    }
    // With no owned weather the folder is free to use, and any stale marker is deleted.
    if(weather.isEmpty()){Files.deleteIfExists(marker());return;}
    // Without a marker hash, the run manifests are consulted with metadata/ first. The loop stops
    // at the first matching hash; otherwise recorded keeps the last manifest's value.
    if(recorded==null){
      Path[] manifests={root.resolve("metadata/FenraVo_Run_Manifest.json"),root.resolve("FenraVo_Run_Manifest.json")};
      for(Path m:manifests)if(Files.isRegularFile(m)){Map<String,Object> r=SimpleJson.object(SimpleJson.parse(Files.readString(m)),"run manifest");recorded=(String)r.get("sourceEpwSha256");if(hash.equals(recorded))break;}
    }
    if(!hash.equals(recorded))
      throw new IOException("Output folder contains published FWG weather from another baseline, or its ownership cannot be verified: "+root+". Ownership marker: "+marker()+". Use a different output folder; existing results were preserved. -output_layout=PER_RUN_ORGANIZED separates different source filenames.");
  }
  private boolean sameSource(Path p) throws IOException { return p.equals(source)||Files.isSameFile(p,source);}
  private boolean hasFwgCompanion(Path p) throws IOException {
    // For example, Lisbon.epw is checked against Lisbon.stat. Callers pass only files that
    // isWeather accepted, so the name always has a dot.
    String n=p.getFileName().toString(); Path stat=p.resolveSibling(n.substring(0,n.lastIndexOf('.'))+".stat");
    if(Files.isRegularFile(stat))try(BufferedReader r=Files.newBufferedReader(stat)){String l=r.readLine();if(l!=null&&(l.contains("FWG Engine")||l.contains("Future Weather Generator")))return true;}
    for(Path p2:List.of(root,root.resolve("reports")))if(Files.isRegularFile(p2.resolve(n+".ground-audit.json"))||Files.isRegularFile(p2.resolve(n+".infrared-audit.json")))return true;
    return false;
  }
  private static boolean isWeather(Path p){String n=p.getFileName().toString().toLowerCase(Locale.ROOT);return n.endsWith(".epw")||n.endsWith(".csv")||n.endsWith(".met");}
  /**
   * Paths outside root or that are not weather are ignored, and the baseline is refused as a
   * destination. The file is recorded before it is written, and absent entries are dropped on the
   * next open.
   */
  public synchronized void beforePublication(Path destination){Path d=destination.toAbsolutePath().normalize();try{if(!d.startsWith(root)||!isWeather(d))return;requireDifferentSource(source,d);weather.add(root.relativize(d).toString());writeOwnership();}catch(IOException e){throw new UncheckedIOException("Cannot record weather ownership in "+marker(),e);}}
  /**
   * Unlike beforePublication, a destination that is the baseline is skipped silently, and the file
   * must already exist.
   */
  public synchronized void published(Path destination){Path d=destination.toAbsolutePath().normalize();try{if(!d.startsWith(root)||!isWeather(d)||sameSource(d))return;if(!Files.isRegularFile(d))throw new IOException("Published weather is absent: "+d);weather.add(root.relativize(d).toString());writeOwnership();}catch(IOException e){throw new UncheckedIOException("Cannot record weather ownership in "+marker(),e);}}
  /**
   * Rewrites the whole marker in the JSON form that checkExistingResults reads back.
   */
  private void writeOwnership() throws IOException{String s=JsonOutput.write(Map.of("schema","fwg-output-source-v2","sourceEpwSha256",hash,"sourceEpw",source.toString(),"weatherFiles",weather.stream().sorted().toList()))+"\n";new AtomicEpwFileWriter().write(marker(),w->w.write(s));}
  public void cleanInterruptedArtifacts(Path preservedModelDataRun) throws IOException {
    // Deletion relies on the lock, so no other run can be using these directories.
    if(!lock.isValid())throw new IllegalStateException("Output directory lock is not held");
    Path preserved=preservedModelDataRun==null?null:preservedModelDataRun.toAbsolutePath().normalize();
    // toRealPath throws for a missing path, so a preserved run that does not exist is compared in
    // normalized form instead.
    if(preserved!=null&&Files.exists(preserved))preserved=preserved.toRealPath();
    Path sourceReal=source.toRealPath();
    try(Stream<Path> s=Files.list(root)){
      for(Path p:s.toList()) if(p.getFileName().toString().matches("\\.fwg-climate-data-run-[0-9]+")&&Files.isDirectory(p,LinkOption.NOFOLLOW_LINKS)){
        // Directories that contain the baseline, or that overlap the preserved run in either
        // direction, are kept.
        Path real=p.toRealPath(); if(sourceReal.startsWith(real)||(preserved!=null&&(preserved.startsWith(real)||real.startsWith(preserved))))continue;
        // Reverse order deletes children before their parent directories.
        try(Stream<Path> w=Files.walk(p)){for(Path x:w.sorted(Comparator.reverseOrder()).toList())Files.deleteIfExists(x);}
      }
    }
    for(Path d:List.of(root,root.resolve("weather"))){
      if(!Files.isDirectory(d,LinkOption.NOFOLLOW_LINKS))continue;
      try(Stream<Path> s=Files.list(d)){
        for(Path p:s.toList()) if(p.getFileName().toString().matches("fwg-solarqc-working-[0-9]+\\.epw")&&Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)&&!sameSource(p))Files.deleteIfExists(p);
      }
    }
  }
  /**
   * The channel is closed in finally, so it closes even when releasing the lock fails.
   */
  @Override public void close(){ try{try{lock.release();}catch(IOException e){throw new UncheckedIOException(e);}} finally{try{channel.close();}catch(IOException e){throw new UncheckedIOException(e);}finally{HELD.remove(root);}} }
}
