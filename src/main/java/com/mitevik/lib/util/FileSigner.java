package com.mitevik.lib.util;

import com.mitevik.lib.io.IOUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/*
* When used as main, this expects "sign" or "verify" plus a filename as parameters.
* That filename must be the name of a readable file.
* When signing, the signature will be stored in a
* file with ".sig" appended to filename.
* A public key for a sign verifier is also created under the
* name filename + ".pky" and filename + ".pky.txt".
* The ".pky.txt" file contains the public key as ASCII text
* the other one as binary.
* When verifying, the ".pky" and ".sig" files are read and checked against the file.
*/

public class FileSigner {
    private FileSigner() {
    }

    public static void main(String[] pArgs) {
        try {
            if (pArgs.length != 2) {
                System.out.println("Need two args: sign|verify plus filename");
                return;
            }
            if ("sign".equals(pArgs[0])) {
                signFile(pArgs[1]);
            } else if ("verify".equals(pArgs[0])) {
                FileInputStream lDatIn = new FileInputStream(
                    pArgs[1]);
                byte[] lContent = IOUtil.readByteData(lDatIn);
                lDatIn.close();
                lDatIn = new FileInputStream(pArgs[1] + ".pky");
                byte[] lPKey = IOUtil.readByteData(lDatIn);
                lDatIn.close();
                lDatIn = new FileInputStream(pArgs[1] + ".sig");
                byte[] lSig = IOUtil.readByteData(lDatIn);
                lDatIn.close();
                System.out.println("Verify: "+isSignatureValid(lContent,lPKey,lSig));
            } else {
                System.out.println("Wrong args");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void signFile(String pFileName)
            throws IOException, SignatureException, InvalidKeyException,
            NoSuchAlgorithmException {
        FileInputStream lFIn = new FileInputStream(pFileName);
        byte[] lData = IOUtil.readByteData(lFIn);
        lFIn.close();
        KeyPairGenerator lKGen = KeyPairGenerator.
                getInstance("RSA");
        lKGen.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        KeyPair lPair = lKGen.genKeyPair();
        PublicKey lPublicKey = lPair.getPublic();
        FileOutputStream lKOut = new FileOutputStream(pFileName + ".pky");
        byte[] lPKBytes = lPublicKey.getEncoded();
        lKOut.write(lPKBytes);
        lKOut.close();
        lKOut = new FileOutputStream(pFileName + ".pky.txt");
        PrintWriter lPOut = new PrintWriter(new OutputStreamWriter(lKOut));
        lPOut.println("\tprivate final static byte[] PUBLIC_KEY = {");
        for (int lMark = 0; lMark < lPKBytes.length; lMark += 8) {
            lPOut.print("\t\t");
            for (int lC = lMark; (lC < lMark + 8) && (lC < lPKBytes.length); lC++) {
                lPOut.print("(byte) 0x");
                String lS = Integer.toHexString(lPKBytes[lC] & 0XFF);
                if (lS.length() == 1) {
                    lPOut.print("0");
                }
                lPOut.print(lS);
                if (lC < lPKBytes.length - 1) {
                    lPOut.print(", ");
                }
            }
            lPOut.println();
        }
        lPOut.println("\t};");
        lPOut.close();
        lKOut.close();
        Signature lSig = Signature.getInstance("MD5withRSA");
        lSig.initSign(lPair.getPrivate());
        lSig.update(lData);
        lKOut = new FileOutputStream(pFileName + ".sig");
        lKOut.write(lSig.sign());
        lKOut.close();
    }

    public static boolean isSignatureValid(byte[] pData, byte[] pPublicKey, byte[] pSignature)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
        X509EncodedKeySpec lPKeySpec = new X509EncodedKeySpec(pPublicKey);
        PublicKey lPKey = KeyFactory.getInstance("RSA").generatePublic(lPKeySpec);
        Signature lSig = Signature.getInstance("MD5withRSA");
        lSig.initVerify(lPKey);
        lSig.update(pData);
        return lSig.verify(pSignature);
    }
}
