/*
 * Runs the SolarQC workflow on a source EPW and attaches source diagnostics. When no decision has
 * been recorded yet, it also attaches a monthly timing audit. Only a result usable for morphing
 * goes further: the baseline file the workflow produced is parsed once, scientifically assessed,
 * stamped with provenance and checksummed into a ValidatedEpwBaseline. All public prepare
 * overloads lead into the five-argument form that takes SolarQcArtifactOptions and a progress
 * listener.
 */
package fenravo.solarqc;

import fenravo.epw.EPW;
import fenravo.epw.EpwDataset;
import fenravo.epw.ValidatedEpwBaseline;
import fenravo.functions.solar.SolarHourAdjustment;
import fenravo.output.OutputDirectories;
import fenravo.output.OutputOptions;
import fenravo.solarqc.validation.SolarQcScientificAssessment;
import fenravo.solarqc.validation.SolarQcScientificValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Set;

/**
 * Runs SolarQC on the source EPW, then parses the accepted baseline once.
 */
public final class BaselinePreparationService {
    private final SolarQcWorkflow workflow;
    /**
     * The rules are copied once with Set.copyOf, so later changes to the caller's set have no
     * effect, and null elements are rejected.
     */
    private final Set<MonthlyTimingAudit.Rule> timingRules;

    /**
     * Uses the production timing rules together with the default source basis and registry.
     */
    public BaselinePreparationService() { this(MonthlyTimingAudit.productionRules()); }

    /**
     * Defaults the source basis to 10 minutes.
     */
    BaselinePreparationService(Set<MonthlyTimingAudit.Rule> timingRules) { this(timingRules, 10); }

    BaselinePreparationService(Set<MonthlyTimingAudit.Rule> timingRules, int sourceBasisMinutes) {
        this(timingRules, sourceBasisMinutes, ReviewedClocks.BUNDLED);
    }

    BaselinePreparationService(
            Set<MonthlyTimingAudit.Rule> timingRules,
            int sourceBasisMinutes,
            ReviewedClocks registry) {
        // One workflow instance is shared by every prepare call on this service.
        workflow = new SolarQcWorkflow(sourceBasisMinutes, registry);
        this.timingRules = Set.copyOf(timingRules);
    }

    /**
     * Writes every SolarQC artifact under a single output folder.
     */
    public BaselinePreparationResult prepare(
            Path source, Path outputFolder, SolarQcConfiguration configuration, boolean epwVariableLimits) {
        return prepare(source, SolarQcArtifactOptions.all(outputFolder), configuration, epwVariableLimits);
    }

    public BaselinePreparationResult prepare(Path source, OutputDirectories directories, OutputOptions outputs,
            SolarQcConfiguration configuration, boolean epwVariableLimits) {
        return prepare(source, directories, outputs, configuration, epwVariableLimits,
                SolarQcProgressListener.none());
    }

    public BaselinePreparationResult prepare(Path source, OutputDirectories directories, OutputOptions outputs,
            SolarQcConfiguration configuration, boolean epwVariableLimits, SolarQcProgressListener progressListener) {
        // Builds the artifact options from the directory layout's weather, solarQc and reports
        // folders and from the save switches in outputs.
        var explicitArtifacts = new SolarQcArtifactOptions(directories.weather(), directories.solarQc(),
                outputs.saveSolarQcReport(), outputs.saveSolarQcFlags(),
                outputs.saveSolarQcScientificAssessment(), directories.reports());
        return prepare(source, explicitArtifacts, configuration, epwVariableLimits, progressListener);
    }

    public BaselinePreparationResult prepare(
            Path source,
            SolarQcArtifactOptions artifacts,
            SolarQcConfiguration configuration,
            boolean epwVariableLimits) {
        return prepare(source, artifacts, configuration, epwVariableLimits,
                SolarQcProgressListener.none());
    }

    public BaselinePreparationResult prepare(
            Path source,
            SolarQcArtifactOptions artifacts,
            SolarQcConfiguration configuration,
            boolean epwVariableLimits,
            SolarQcProgressListener progressListener) {
        SolarQcResult result;
        // The audit is opened on the source before the workflow runs and is closed by
        // try-with-resources. An IOException from opening, attaching or closing it is rethrown
        // unchecked.
        try (MonthlyTimingAudit audit = new MonthlyTimingAudit(source, timingRules)) {
            result = workflow.prepare(source, artifacts, configuration, epwVariableLimits,
                    progressListener);
            // The workflow result always passes through attachFailure before the timing audit is
            // considered.
            result = SolarQcSourceDiagnostics.attachFailure(result, artifacts, configuration,
                    epwVariableLimits);
            // isInterrupted leaves the interrupt flag set, so an interrupted thread skips the
            // audit and its interrupt stays visible to later code.
            if (!Thread.currentThread().isInterrupted() && result.decision() == null) {
                // The monthly timing audit is attached only when no decision was recorded yet.
                result = audit.attach(result, configuration, epwVariableLimits);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(
                    "Could not persist the monthly SolarQC audit", exception);
        }
        // An unusable result returns without a baseline, which makes accepted() false.
        if (!result.usableForMorphing()) {
            return new BaselinePreparationResult(result, null);
        }
        // The workflow's baseline file is parsed here, not the original source. The limits flag is
        // passed as true only when the policy is AUTOMATIC and the caller asked for EPW variable
        // limits.
        EPW epw = new EPW(new StringBuffer(), result.baselinePath().toString(), SolarHourAdjustment.None,
                configuration.decompositionModel(), configuration.illuminanceModel(),
                configuration.policy().mode() == SolarQcMode.AUTOMATIC && epwVariableLimits,
                false, configuration.policy().inputTimePolicy());
        // A parse that did not complete also yields no baseline.
        if (!epw.isEPW_READ()) return new BaselinePreparationResult(result, null);
        SolarQcScientificAssessment assessment = SolarQcScientificValidator.validate(epw);
        try {
            // Provenance is built from the policy, the result and the original source path; an
            // IOException here aborts preparation.
            epw.setSolarQcProvenance(SolarQcProvenance.describe(
                    configuration.policy(), result, source));
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot preserve baseline source identity", exception);
        }
        // The checksum covers the baseline file that was just parsed, so it identifies exactly
        // what the snapshot was read from.
        var baseline = new ValidatedEpwBaseline(epw, EpwDataset.from(epw), result.baselinePath(),
                result.report(), assessment, sha256(result.baselinePath()), result.status());
        return new BaselinePreparationResult(result, baseline);
    }

    /**
     * Streams the file through SHA-256 in 8192-byte chunks and returns 64 lowercase hex
     * characters. Any I/O or algorithm failure becomes IllegalStateException.
     */
    private static String sha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            var digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Unable to checksum validated baseline", exception);
        }
    }
}
