/*
 * Maps patients and treatments to directories under one base directory: patients/<id>/files,
 * treatments/<id>/files and treatments/<id>/treatment-data. The getDirFor methods only compute
 * paths, while the getPathFor methods also create the directory on demand and then resolve a file
 * name or data key inside it. The delete methods remove a whole owner directory, including every
 * subdirectory in it.
 */
package com.calmevo.gpd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

class FileManager
{
    private static final String PATIENT_SUBDIR = "patients";
    private static final String TREATMENT_SUBDIR = "treatments";
    private static final String FILES_SUBDIR = "files";
    private static final String TREATMENT_DATA_SUBDIR = "treatment-data";
    private Path baseDir;

    FileManager(Path baseDir)
    {
        // A path that is not an existing directory is treated as a file inside the base, so
        // /srv/gpd/app.db gives /srv/gpd as the base.
        if (!Files.isDirectory(baseDir))
            baseDir = baseDir.getParent();
        this.baseDir = baseDir;
    }

    Path getDirForFile(Treatment treatment) throws IOException
    {
        return baseDir.resolve(Paths.get(TREATMENT_SUBDIR, treatment.treatmentId.toString(), FILES_SUBDIR));
    }

    Path getDirForFile(Patient patient) throws IOException
    {
        return baseDir.resolve(Paths.get(PATIENT_SUBDIR, patient.patientId.toString(), FILES_SUBDIR));
    }

    Path getDirForTreatmentData(Treatment treatment) throws IOException
    {
        return baseDir.resolve(Paths.get(TREATMENT_SUBDIR, treatment.treatmentId.toString(), TREATMENT_DATA_SUBDIR));
    }

    Path getPathForFile(Treatment treatment, GpdFile file) throws IOException
    {
        Path dir = getDirForFile(treatment);
        ensurePathDirExists(dir);
        // The stored file name is resolved as given, so two files with the same name in one owner
        // share a path.
        return dir.resolve(file.getFilename());
    }

    Path getPathForFile(Patient patient, GpdFile file) throws IOException
    {
        Path dir = getDirForFile(patient);
        ensurePathDirExists(dir);
        return dir.resolve(file.getFilename());
    }

    Path getPathForTreatmentData(Treatment treatment, String dataKey) throws IOException
    {
        Path dir = getDirForTreatmentData(treatment);
        ensurePathDirExists(dir);
        return dir.resolve(dataKey);
    }

    private static void ensurePathDirExists(Path path) throws IOException
    {
        // createDirectories also creates any missing parents, such as the patients or treatments
        // level.
        if (!Files.exists(path))
            Files.createDirectories(path);
    }

    void deletePatientDirectory(Patient patient) throws IOException
    {
        Path dir = baseDir.resolve(Paths.get(PATIENT_SUBDIR, patient.patientId.toString()));
        // A missing directory is not an error; nothing is deleted.
        if (Files.isDirectory(dir))
            FileUtils.deleteDirectory(dir.toFile());
    }

    void deleteTreatmentDirectory(Treatment treatment) throws IOException
    {
        Path dir = baseDir.resolve(Paths.get(TREATMENT_SUBDIR, treatment.treatmentId.toString()));
        if (Files.isDirectory(dir))
            FileUtils.deleteDirectory(dir.toFile());
    }
}
